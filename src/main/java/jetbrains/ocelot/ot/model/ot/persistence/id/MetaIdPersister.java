package jetbrains.ocelot.ot.model.ot.persistence.id;

import java.util.EnumSet;
import java.util.Set;

import jetbrains.ocelot.base.persister.Persister;
import jetbrains.ocelot.ot.model.MetaId;

/**
 * Persists flag-based meta ids as a flag prefix followed directly by the id.
 *
 * The prefix is built from the flag mask with one position per enum constant ('*' if the flag is set,
 * '~' otherwise), reversed so that the last constant comes first, and with leading '~' positions dropped.
 * Example: if the flag type is `enum XFlag { A, B, C, D }`, then:
 *   - "" is the prefix for an empty flag set
 *   - "**" is the prefix for {A, B}
 *   - "***" is the prefix for {A, B, C}
 *   - "*~**" is the prefix for {A, B, D}
 */
public abstract class MetaIdPersister<FlagT extends Enum<FlagT>, IdT extends MetaId<FlagT>> implements Persister<IdT> {
    private static final char FLAG = '*';
    private static final char SPACE = '~';

    @Override
    public IdT deserialize(String value) {
        // The id may not contain '*' or '~', so the last one of them ends the prefix.
        int i = Math.max(value.lastIndexOf(FLAG), value.lastIndexOf(SPACE));
        if (i < 0) {
            return createId(value, EnumSet.noneOf(flagClass()));
        }
        return createId(value.substring(i + 1), prefixToFlags(value.substring(0, i + 1)));
    }

    @Override
    public String serialize(IdT value) {
        // Rejected because such a character would be read back as part of the prefix.
        if (value.getId().indexOf(FLAG) >= 0 || value.getId().indexOf(SPACE) >=0) {
            throw new IllegalArgumentException("Meta id cannot contain '*' or '~': " + value);
        }
        return flagsToPrefix(value.flags()) + value.getId();
    }

    private String flagsToPrefix(Set<FlagT> flags) {
        if (flags.isEmpty()) return "";
        FlagT[] allFlags = flagClass().getEnumConstants();
        StringBuilder r = new StringBuilder(allFlags.length);

        for (FlagT f : allFlags) {
            if (flags.contains(f)) {
                r.append(FLAG);
            } else {
                r.append(SPACE);
            }
        }
        r.reverse();
        // Dropping leading unset positions keeps prefixes short and makes the empty set map to "".
        while (r.length() > 0 && r.charAt(0) != FLAG) {
            r.deleteCharAt(0);
        }
        return r.toString();
    }

    private Set<FlagT> prefixToFlags(String prefix) {
        Class<FlagT> flagClass = flagClass();
        Set<FlagT> flags = EnumSet.noneOf(flagClass);
        FlagT[] allFlags = flagClass.getEnumConstants();
        // A longer prefix would index past the enum constants.
        if (prefix.length() > allFlags.length) {
            throw new IllegalArgumentException("Prefix has more positions than flag values: " + prefix);
        }
        for (int i = 0; i < prefix.length(); i++) {
            // The last prefix character is the first constant, undoing the reversal in
            // flagsToPrefix.
            if (prefix.charAt(prefix.length() - i - 1) == FLAG) {
                flags.add(allFlags[i]);
            }
        }
        return flags;
    }

    protected abstract IdT createId(String value, Set<FlagT> flags);

    protected abstract Class<FlagT> flagClass();
}
