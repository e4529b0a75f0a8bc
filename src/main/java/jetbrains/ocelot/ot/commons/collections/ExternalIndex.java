/*
 * Immutable key compared by index and then by uid string order: 2:"b" sorts before 3:"a", and
 * 2:"a" sorts before 2:"b". equals and hashCode use the same two fields, so they agree with
 * compareTo. The uid is dereferenced in compareTo and equals, so it must not be null.
 */
package jetbrains.ocelot.ot.commons.collections;

import java.util.Objects;

/**
 * An item's position key: ordered by index, then by the uid of the change that set it.
 */
public final class ExternalIndex implements Comparable<ExternalIndex> {
  private final int myIndex;
  private final String myUid;

  public ExternalIndex(int index, String uid) {
    myIndex = index;
    myUid = uid;
  }

  public String getUid() {
    return myUid;
  }

  @Override
  public int compareTo(ExternalIndex o) {
    int result = Integer.compare(myIndex, o.myIndex);
    return result != 0 ? result : myUid.compareTo(o.myUid);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ExternalIndex)) {
      return false;
    }
    ExternalIndex other = (ExternalIndex) o;
    return myIndex == other.myIndex && myUid.equals(other.myUid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myIndex, myUid);
  }

  @Override
  public String toString() {
    return myIndex + ":" + myUid;
  }
}
