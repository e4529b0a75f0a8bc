/*
 * A worksheet node belonging to a Workbook, holding a name and an ordered list of Block children.
 * Its AST children, first and last child are those blocks. Sibling lookup is overridden to use the
 * worksheet's position in the parent's children() list rather than the node sibling chain used by
 * the base class.
 */
package jetbrains.datalore.platform.services.inputModel;

import java.util.ArrayList;
import java.util.List;

import jetbrains.datalore.platform.services.ast.AstElement;
import jetbrains.datalore.platform.services.inputModel.block.Block;
import jetbrains.ocelot.base.observable.collections.list.ObservableList;
import jetbrains.ocelot.base.observable.property.Property;
import jetbrains.ocelot.base.persister.Persisters;
import jetbrains.ocelot.ot.model.RoleId;
import jetbrains.ocelot.ot.model.node.Node;
import jetbrains.ocelot.ot.model.node.NodeChildId;
import jetbrains.ocelot.ot.model.node.NodeConceptId;
import jetbrains.ocelot.ot.model.node.NodePropertyId;
import jetbrains.ocelot.ot.model.wrapper.WrapperContext;

public abstract class Worksheet extends OtElementBase<Workbook> {
    public static final NodeChildId BLOCKS = new NodeChildId("DPfbak_yMZR.EShCuFOaRrC", "Worksheet.blocks", RoleId.MULTI);
    public static final NodePropertyId NAME = new NodePropertyId("CeQDDYGjWYY.ER6sBOfqi3O", "Worksheet.name");

    private final ObservableList<Block> myBlocks = getChildren(BLOCKS, Block.class);
    private final Property<String> myName = getProperty(NAME, Persisters.stringPersister());

    protected Worksheet(WrapperContext ctx, NodeConceptId conceptId) {
        super(ctx, conceptId);
    }

    protected Worksheet(WrapperContext ctx, Node node) {
        super(ctx, node);
    }

    @Override
    public String getCodeText() {
        // Not implemented
        return null;
    }

    @Override
    public String getDebugText() {
        // Not implemented
        return null;
    }

    /**
     * For worksheets [A, B, C], B has index 1 and gets A; the first worksheet and one not found
     * (index -1) both get null.
     */
    @Override
    public AstElement prevSibling() {
        int idx = findIndex();
        return idx <= 0 ? null : getParent().children().get(idx - 1);
    }

    @Override
    public AstElement nextSibling() {
        // For worksheets [A, B, C], C has index 2 and 2 + 1 is not below size 3, so it gets null.
        int idx = findIndex();
        List<AstElement> worksheets = getParent().children();
        return idx >= 0 && (idx + 1) < worksheets.size() ? worksheets.get(idx + 1) : null;
    }

    /**
     * Linear scan over a fresh copy of the parent's children, so each sibling lookup costs time
     * proportional to the number of worksheets.
     */
    private int findIndex() {
        int i = 0;
        for (AstElement neighbour : getParent().children()) {
            // Compares by identity, so only this exact wrapper instance counts as a match.
            if (this == neighbour) {
                return i;
            }
            ++i;
        }

        return -1;
    }

    @Override
    public AstElement firstChild() {
        return myBlocks.isEmpty() ? null : myBlocks.get(0);
    }

    @Override
    public AstElement lastChild() {
        return myBlocks.isEmpty() ? null : myBlocks.get(myBlocks.size() - 1);
    }

    @Override
    public List<AstElement> children() {
        List<AstElement> children = new ArrayList<>();
        // Copies the blocks, so changing the returned list leaves myBlocks untouched.
        myBlocks.forEach(children::add);
        return children;
    }

    @Override
    public Workbook getParent() {
        return getParentNode();
    }

    /**
     * Returns the same list as getBlocks().
     */
    public ObservableList<Block> getInputs() {
        return getBlocks();
    }

    public ObservableList<Block> getBlocks() {
        return myBlocks;
    }

    public Property<String> name() {
        return myName;
    }

    @Override
    public String toString() {
        // Renders the quoted name followed by the id in parentheses, for example 'Sheet1'(id); a
        // null name is shown as 'null'.
        return '\'' + myName.get() + "'(" + getId() + ')';
    }
}
