package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import c2.f_2;

import p.h_2;

import app.model.sync.FileEntry;

public abstract class MenuWrapperBase {
    public final Object context;
    public Object itemMap;
    public Object subMenuMap;

    /**
     * This constructor stores the name, token and entry in the three fields. getDomainToken reads
     * the token back from itemMap.
     */
    public MenuWrapperBase(String name, String token, FileEntry entry) {
        this.context = name;
        itemMap = token;
        this.subMenuMap = entry;
    }

    public String getDomainToken() {
        return f_2.h("DomainToken ", (String) itemMap);
    }

    // Wrapped items are cached so the same item always maps to the same wrapper
    public MenuItem getMenuItemWrapper(MenuItem menuItem) {
        // Items of other types are returned unwrapped.
        if (menuItem instanceof d0.b_2) {
            d0.b_2 supportItem = (d0.b_2) menuItem;
            // The cache is created lazily on first use.
            if (itemMap == null) {
                itemMap = new h_2<>();
            }
            menuItem = (MenuItem) ((h_2) itemMap).getOrDefault(menuItem, null);
            if (menuItem == null) {
                menuItem = new MenuItemWrapper((Context) context, supportItem);
                ((h_2) itemMap).put(supportItem, menuItem);
            }
        }
        return menuItem;
    }

    public SubMenu getSubMenuWrapper(SubMenu subMenu) {
        // Submenus follow the same rule: support submenus are wrapped once and cached, and others
        // are returned as they are.
        if (subMenu instanceof d0.c_2) {
            d0.c_2 supportSubMenu = (d0.c_2) subMenu;
            if (subMenuMap == null) {
                subMenuMap = new h_2<>();
            }
            SubMenu wrapped = (SubMenu) ((h_2) subMenuMap).get(supportSubMenu);
            if (wrapped == null) {
                wrapped = new SubMenuWrapperL((Context) context, supportSubMenu);
                ((h_2) subMenuMap).put(supportSubMenu, wrapped);
            }
            return wrapped;
        }
        return subMenu;
    }

    /**
     * Both caches start null here and are built on demand.
     */
    public MenuWrapperBase(Context context) {
        this.context = context;
    }
}
