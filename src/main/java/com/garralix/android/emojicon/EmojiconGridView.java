/*
 * Shows one category of emoji as a grid of text cells in a ViewPager page. A tap first tells the
 * recents listener, then asks the owner for its current select listener and gives it the emoji.
 * Cells are squares one column wide, and the columns fill the width.
 */
package com.garralix.android.emojicon;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.garralix.android.emojicon.emoji.Emojicon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One page of the emoji picker: a grid of the emoji of one category, drawn as text. A tap tells
 * the recents (so the emoji is kept there) and then reports the emoji to the owner's current
 * select listener.
 */
public class EmojiconGridView extends GridView implements AdapterView.OnItemClickListener {

    /**
     * Receives the emoji the user picked.
     */
    public interface EmojiSelectListener {
        void onEmojiSelected(Emojicon emojicon);
    }

    private static final int CELL_SIZE_DP = 48;
    private static final int EMOJI_TEXT_SIZE_SP = 28;

    /**
     * Holds a copy of the array it was given. A null array gives an empty grid.
     */
    protected final List<Emojicon> emojicons = new ArrayList<>();
    protected EmojiconClickListener recents;
    protected EmojiconRecentsListener owner;
    protected final EmojiAdapter adapter = new EmojiAdapter();

    public EmojiconGridView(Context context, Emojicon[] emojicons, EmojiconClickListener recents, EmojiconRecentsListener owner) {
        super(context);
        this.recents = recents;
        this.owner = owner;
        if (emojicons != null) {
            this.emojicons.addAll(Arrays.asList(emojicons));
        }
        // For example, 48 dp at density 2.0 is 96 px. A 1080 px wide grid then fits 11 columns,
        // stretched to fill the width.
        int cellSize = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, CELL_SIZE_DP,
                getResources().getDisplayMetrics()));
        setColumnWidth(cellSize);
        setNumColumns(AUTO_FIT);
        setStretchMode(STRETCH_COLUMN_WIDTH);
        setGravity(Gravity.CENTER);
        setAdapter(adapter);
        setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Emojicon emojicon = adapter.getItem(position);
        if (recents != null) {
            recents.onEmojiconClicked(getContext(), emojicon);
        }
        // The listener is looked up at tap time, so a listener set on the owner after the grid was
        // built still receives the emoji.
        if (owner != null && owner.getEmojiSelectListener() != null) {
            owner.getEmojiSelectListener().onEmojiSelected(emojicon);
        }
    }

    /**
     * One centred text cell per emoji.
     */
    protected class EmojiAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return emojicons.size();
        }

        @Override
        public Emojicon getItem(int position) {
            return emojicons.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled cell already has its gravity, text size and square layout, so only its
            // text is set again.
            TextView cell = (TextView) convertView;
            if (cell == null) {
                cell = new TextView(parent.getContext());
                cell.setGravity(Gravity.CENTER);
                cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, EMOJI_TEXT_SIZE_SP);
                cell.setLayoutParams(new AbsListView.LayoutParams(getColumnWidth(), getColumnWidth()));
            }
            cell.setText(getItem(position).getEmoji());
            return cell;
        }
    }
}
