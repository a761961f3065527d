/*
 * Caches one wrapper per underlying M1.b_2 item or M1.c_2 sub-menu, so wrapping the same object
 * again returns the same wrapper until the caches are cleared. Both maps are created lazily on the
 * first wrap, and any item or sub-menu not of those types is returned unchanged. clearWrappers
 * empties both caches, while the two removal methods act only on the item cache: one goes through
 * every entry with a matching group id, the other stops at the first entry with a matching item
 * id.
 */
package menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import belnodex.q0_2;

abstract class MenuWrapperBase {
    final Context context;
    /**
     * Null until wrapMenuItem first sees an M1.b_2, which is why each method that reads it checks
     * for null first.
     */
    private q0_2<M1.b_2, MenuItem> menuItemWrappers;
    private q0_2<M1.c_2, SubMenu> subMenuWrappers;

    MenuWrapperBase(Context context) {
        this.context = context;
    }

    final MenuItem wrapMenuItem(MenuItem menuItem) {
        if (menuItem instanceof M1.b_2) {
            M1.b_2 supportMenuItem = (M1.b_2) menuItem;
            if (this.menuItemWrappers == null) {
                this.menuItemWrappers = new q0_2<>();
            }
            // Reusing the cached wrapper keeps identity stable: wrapping the same item twice
            // returns the same MenuItemWrapper object.
            MenuItem wrappedItem = this.menuItemWrappers.get(supportMenuItem);
            if (wrappedItem != null) {
                return wrappedItem;
            }
            MenuItemWrapper supportMenuItemWrapper = new MenuItemWrapper(this.context, supportMenuItem);
            this.menuItemWrappers.put(supportMenuItem, supportMenuItemWrapper);
            return supportMenuItemWrapper;
        }
        return menuItem;
    }

    final SubMenu wrapSubMenu(SubMenu subMenu) {
        if (subMenu instanceof M1.c_2) {
            M1.c_2 supportSubMenu = (M1.c_2) subMenu;
            if (this.subMenuWrappers == null) {
                this.subMenuWrappers = new q0_2<>();
            }
            SubMenu subMenuWrapper = this.subMenuWrappers.get(supportSubMenu);
            // Same lookup-or-create as wrapMenuItem, written with a single return.
            if (subMenuWrapper == null) {
                subMenuWrapper = new SubMenuWrapper(this.context, supportSubMenu);
                this.subMenuWrappers.put(supportSubMenu, subMenuWrapper);
            }
            return subMenuWrapper;
        }
        return subMenu;
    }

    final void clearWrappers() {
        q0_2<M1.b_2, MenuItem> itemWrappers = this.menuItemWrappers;
        if (itemWrappers != null) {
            itemWrappers.clear();
        }
        q0_2<M1.c_2, SubMenu> subMenus = this.subMenuWrappers;
        if (subMenus != null) {
            subMenus.clear();
        }
    }

    /**
     * Only the item cache is touched; sub-menu wrappers stay cached. The bound is re-read from
     * size() on each pass, so it follows the map as it changes.
     */
    final void removeItemsByGroup(int groupId) {
        if (this.menuItemWrappers == null) {
            return;
        }
        for (int i = 0; i < this.menuItemWrappers.size(); i++) {
            if (this.menuItemWrappers.f(i).getGroupId() == groupId) {
                this.menuItemWrappers.h(i);
                // Step back so the entry shifted into this index is checked too.
                i--;
            }
        }
    }

    final void removeItemById(int id) {
        if (this.menuItemWrappers == null) {
            return;
        }
        // Returns after the first match, so if two cached items share an id only the earlier one
        // is passed to h.
        int i = 0;
        while (i < this.menuItemWrappers.size()) {
            if (this.menuItemWrappers.f(i).getItemId() == id) {
                this.menuItemWrappers.h(i);
                return;
            }
            i++;
        }
    }
}
