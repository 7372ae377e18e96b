/*
 * Gives every RecyclerView item the same inset, in pixels, on all four sides. Neighbouring items
 * therefore end up twice the spacing apart.
 */
package alnedex.inceptum.proximity;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spacing;

    public SpacingItemDecoration(int spacing) {
        super();
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = spacing;
        outRect.right = spacing;
        outRect.bottom = spacing;

            outRect.top = spacing;

    }
}
