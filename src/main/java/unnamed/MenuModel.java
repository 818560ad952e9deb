package unnamed;

/**
 * A node of the menu tree: its id (an index into Texts.mainMenu, -1 for a root), its parent, its
 * items and which of them is selected.
 */
public final class MenuModel {
    public int id;
    public MenuModel parent;
    public int index;
    private MenuModel[] items = new MenuModel[0];

    public MenuModel(MenuModel parent, int id) {
        this.parent = parent;
        this.id = id;
    }

    /**
     * Replaces the children with fresh nodes whose parent is this one and selects the first; the
     * old children are not released here.
     */
    public final void setItems(int[] ids) {
        items = new MenuModel[ids.length];
        for (int i = 0; i < ids.length; i++) {
            items[i] = new MenuModel(this, ids[i]);
        }
        index = 0;
    }

    public final int size() {
        return items.length;
    }

    public final MenuModel getItem(int n) {
        return items[n];
    }

    /**
     * Throws on a node with no items, since index 0 then lies past the empty array.
     */
    public final MenuModel getSelected() {
        return items[index];
    }

    public final void setIndex(int i) {
        index = i;
    }

    /** Selects the next item; past the last it goes to the first when wrap is set, else stays. */
    public final void next(boolean wrap) {
        if (index < items.length - 1) {
            index++;
        } else if (wrap) {
            index = 0;
        }
    }

    public final void previous(boolean wrap) {
        if (index > 0) {
            index--;
        } else if (wrap) {
            // On an empty menu this sets index to -1.
            index = items.length - 1;
        }
    }

    /** A submenu shows the back label. */
    public final boolean showBack() {
        return parent != null;
    }

    public final boolean showOk() {
        return items.length > 0;
    }

    /**
     * Releases depth first and unlinks each child from this node, so no child keeps a reference to
     * it.
     */
    public final void release() {
        for (int i = 0; i < items.length; i++) {
            items[i].release();
            items[i].parent = null;
        }
        items = new MenuModel[0];
    }
}
