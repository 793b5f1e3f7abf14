/*
 * Builds a fixed list of five task categories, pairing each view id in categoriesRes with a
 * localized title and short title taken from two string arrays at the same index. Guice runs the
 * @Inject init method after field injection, so mContext is already set when the list is built.
 * Each category's id equals its position, so get(id) returns that category.
 */
package com.ixtator.eisentasks.core;

import android.content.Context;

import com.google.inject.Inject;
import com.ixtator.eisentasks.R;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.ContextSingleton;

@ContextSingleton
public final class CategoriesDataSource {

    @Inject
    Context mContext;

    private List<Category> categories;

    private static final int[] categoriesRes = new int[]{
        R.id.topleft,
        R.id.topright,
        R.id.bottomleft,
        R.id.bottomright,
        R.id.donebox
    };

    /**
     * Index of R.id.donebox in categoriesRes, which is also the id of the last category.
     */
    public static final int DONE_CATEGORY = 4;

    @Inject
    public void init() {
        categories = new ArrayList<Category>();
        // Both arrays need at least five entries; a shorter one makes the loop throw
        // ArrayIndexOutOfBoundsException.
        String[] categoriesTitles = mContext.getResources().getStringArray(R.array.categories);
        String[] categoriesShortTitles = mContext.getResources().getStringArray(R.array.categories_short);
        int i = 0;

        for (int res: categoriesRes) {
            Category cat = new Category();
            cat.setId(i);
            cat.setTitle(categoriesTitles[i]);
            cat.setShortTitle(categoriesShortTitles[i]);
            cat.setRes(res);
            categories.add(cat);
            i++;
        }
    }

    public int size() {
        return categories.size();
    }

    public Category get(int position) {
        return categories.get(position);
    }

    /**
     * Returns the same list instance held here, so callers see and share any change to it.
     */
    public List<Category> getAllCategories() {
        return categories;
    }
}
