/*
 * Forwards each Menu operation to the backing menu passed to the constructor, returning its
 * results unchanged. Because the class is not final, a subclass can override selected methods to
 * intercept or adjust them while every other call still reaches the backing menu. The wrapper
 * keeps no state of its own beyond that reference.
 */
package com.lantanix.android.util;

import android.content.ComponentName;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import org.jetbrains.annotations.Nullable;

/**
 * A menu that delegates all operations to a backing menu.
 */
public class WrapperMenu implements Menu {

    // The actual backing menu
    private Menu inner;

    /**
     * @param inner The Menu to receive all operations
     */
    public WrapperMenu(Menu inner) {
        // The reference is not checked; a null only shows up as a NullPointerException on the
        // first forwarded call.
        this.inner = inner;
    }

    @Override
    public MenuItem add(CharSequence title) {
        // The returned item belongs to the backing menu, so changes made to it act on that menu
        // directly.
        return inner.add(title);
    }

    @Override
    public MenuItem add(int titleRes) {
        return inner.add(titleRes);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
        return inner.add(groupId, itemId, order, title);
    }

    @Override
    public MenuItem add(int groupId, int itemId, int order, int titleRes) {
        return inner.add(groupId, itemId, order, titleRes);
    }

    @Override
    public SubMenu addSubMenu(CharSequence title) {
        return inner.addSubMenu(title);
    }

    @Override
    public SubMenu addSubMenu(int titleRes) {
        return inner.addSubMenu(titleRes);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
        return inner.addSubMenu(groupId, itemId, order, title);
    }

    @Override
    public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
        return inner.addSubMenu(groupId, itemId, order, titleRes);
    }

    @Override
    public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics, Intent intent, int flags, MenuItem[] outSpecificItems) {
        // The backing menu fills outSpecificItems, so the caller's array receives its items.
        return inner.addIntentOptions(groupId, itemId, order, caller, specifics, intent, flags, outSpecificItems);
    }

    @Override
    public void removeItem(int id) {
        inner.removeItem(id);
    }

    @Override
    public void removeGroup(int groupId) {
        inner.removeGroup(groupId);
    }

    @Override
    public void clear() {
        // Removes items from the backing menu itself, not just from this view of it.
        inner.clear();
    }

    @Override
    public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
        inner.setGroupCheckable(group, checkable, exclusive);
    }

    @Override
    public void setGroupVisible(int group, boolean visible) {
        inner.setGroupVisible(group, visible);
    }

    @Override
    public void setGroupEnabled(int group, boolean enabled) {
        inner.setGroupEnabled(group, enabled);
    }

    @Override
    public boolean hasVisibleItems() {
        return inner.hasVisibleItems();
    }

    @Override
    @Nullable
    public MenuItem findItem(int id) {
        // Passes through the backing menu's null when no item has this id.
        return inner.findItem(id);
    }

    @Override
    public int size() {
        return inner.size();
    }

    @Override
    public MenuItem getItem(int index) {
        // Valid indexes and the behaviour for one out of range are those of the backing menu.
        return inner.getItem(index);
    }

    @Override
    public void close() {
        inner.close();
    }

    @Override
    public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
        // The handled result comes straight from the backing menu, so an override here decides
        // whether the caller treats the shortcut as consumed.
        return inner.performShortcut(keyCode, event, flags);
    }

    @Override
    public boolean isShortcutKey(int keyCode, KeyEvent event) {
        return inner.isShortcutKey(keyCode, event);
    }

    @Override
    public boolean performIdentifierAction(int id, int flags) {
        return inner.performIdentifierAction(id, flags);
    }

    @Override
    public void setQwertyMode(boolean isQwerty) {
        inner.setQwertyMode(isQwerty);
    }
}
