package com.talvenex.library;

/**
 * BaseActivity's default main fragment class, used until a subclass names its own.
 */
public class MenuItemsFragment extends BaseFragment {
}
