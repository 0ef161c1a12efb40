/*
 * Spinner adapter over a list of CraftLocale, or every locale when the list is null. Each row
 * shows a flag, the language name and the country name, both written in that locale's own
 * language, and the row follows the locale's layout direction. Count, item and position lookups
 * are overridden to use this list instead of ArrayAdapter's own storage. getView builds its row
 * through getDropDownView and then changes it: compact mode shows only a 30dp flag with an arrow,
 * and displayMode 2 makes the closed spinner's row transparent with a white title. The constructor
 * attaches the adapter to the spinner.
 */
package com.garralix.android.views.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.garralix.android.R;
import com.garralix.android.common.AppResources;
import com.garralix.android.common.DisplayUtils;
import com.garralix.android.common.i18n.CraftLocale;
import com.garralix.android.util.FlagResources;
import com.garralix.android.util.StringUtils;
import com.garralix.android.util.UiHelper;

import java.util.List;
import java.util.Locale;

@SuppressWarnings("unchecked")
public class LanguageSpinnerAdapter extends ArrayAdapter
{
    /**
     * Stored in each row's tag so recycled rows skip the findViewById lookups.
     */
    static class LanguageItemHolder
    {
        LinearLayout container;
        ImageView flagView;
        TextView titleView;
        TextView subtitleView;
        View arrowView;
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the CraftLocale at that position from this adapter's list, because
        // ArrayAdapter's own list is never filled.
        return getLanguage(position);
    }

    @Override
    public int getPosition(Object object)
    {
        // Any object other than a CraftLocale throws ClassCastException, and a locale not in the
        // list gives -1.
        return indexOfLanguage((CraftLocale) object);
    }

    private List<CraftLocale> languages;
    private boolean compact = false;
    /**
     * Overwritten in the constructor. Mode 1 gives white dropdown rows and mode 2 changes the
     * colours.
     */
    private int displayMode = 1;
    int titleColor = AppResources.getColor(R.color.craft_username);
    int subtitleColor = AppResources.getColor(R.color.medium_lighter_gray);

    public LanguageSpinnerAdapter(Spinner spinner, List<CraftLocale> languages, int displayMode)
    {
        // Nothing is added to ArrayAdapter's own storage; getCount and the lookups read from
        // languages instead.
        super(spinner.getContext(), R.layout.list_item_language);
        this.displayMode = displayMode;
        if(languages == null)
        {
            this.languages = CraftLocale.getAll();
        }
        else
        {
            this.languages = languages;
        }

        // The adapter attaches itself here, so callers only construct it.
        spinner.setAdapter(this);
        setDropDownViewResource(R.layout.list_item_language);
    }

    @Override
    public int getCount()
    {
        return languages.size();
    }

    public CraftLocale getLanguage(int position)
    {
        return languages.get(position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LanguageItemHolder itemHolder;
        if(convertView == null)
        {
            itemHolder = new LanguageItemHolder();
            // Inflated without a parent, so the layout's own root parameters are not applied.
            convertView = LayoutInflater.from(this.getContext()).inflate(R.layout.list_item_language, null);
            itemHolder.container = (LinearLayout)convertView.findViewById(R.id.container);
            itemHolder.flagView = (ImageView)convertView.findViewById(R.id.image_view_flag);
            itemHolder.titleView = (TextView)convertView.findViewById(R.id.text_view_title);
            itemHolder.subtitleView = (TextView)convertView.findViewById(R.id.text_view_subtitle);
            itemHolder.arrowView = convertView.findViewById(R.id.arrow_icon);

            // Set only when a row is first created; recycled rows keep the white background.
            if (displayMode == 1)
            {
                itemHolder.container.setBackgroundColor(Color.WHITE);
                convertView.setBackgroundColor(Color.WHITE);
            }

            // This layout's checkbox is never shown in the spinner.
            convertView.findViewById(R.id.checkbox).setVisibility(View.GONE);

            convertView.setTag(itemHolder);
        }
        else
        {
            itemHolder = (LanguageItemHolder)convertView.getTag();
        }

        CraftLocale craftLocale = getLanguage(position);
        Locale locale = craftLocale.getLocale();

        // Both names are in the locale's own language. For a German locale with country Germany,
        // this gives Deutsch and Deutschland before title-casing.
        String title = StringUtils.toTitleCase(locale.getDisplayLanguage(locale));
        String subtitle = StringUtils.toTitleCase(locale.getDisplayCountry(locale));
        itemHolder.titleView.setText(title);
        itemHolder.subtitleView.setText(subtitle);
        itemHolder.flagView.setImageResource(FlagResources.getFlagResource(locale));

        // layout direction
        UiHelper.applyLayoutDirection(itemHolder.container, craftLocale);

        // Runs on every bind. For the closed spinner's row, getView then switches the background
        // to transparent and the title to white.
        if (displayMode == 2)
        {
            itemHolder.container.setBackgroundColor(Color.WHITE);
            itemHolder.titleView.setTextColor(titleColor);
            itemHolder.subtitleView.setTextColor(subtitleColor);
        }
        // getView hides the subtitle in compact mode after calling this method, so dropdown rows
        // make it visible again.
        if(compact)
        {
            itemHolder.subtitleView.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    public int indexOfLanguage(CraftLocale craftLocale)
    {
        // Matches with equals and returns -1 when the locale is absent.
        return languages.indexOf(craftLocale);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Starts from the full dropdown row, so both views share one binding path and one holder.
        View view = getDropDownView(position, convertView, parent);
        LanguageItemHolder itemHolder = (LanguageItemHolder)view.getTag();

        if(compact)
        {
            itemHolder.subtitleView.setVisibility(View.GONE);
            itemHolder.titleView.setVisibility(View.GONE);
            itemHolder.arrowView.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams)itemHolder.flagView.getLayoutParams()).leftMargin = 0;
            // set imageview width/height to 30dp
            int cellSize = DisplayUtils.dpToPx(getContext(), 30);
            // The flag becomes a 30dp square, converted to pixels for this context.
            itemHolder.flagView.getLayoutParams().height = cellSize;
            itemHolder.flagView.getLayoutParams().width = cellSize;
        }

        if (displayMode == 2)
        {
            // In mode 2 the closed spinner's row has no background and a white title, while the
            // subtitle keeps its grey colour.
            itemHolder.container.setBackgroundColor(Color.TRANSPARENT);
            itemHolder.titleView.setTextColor(Color.WHITE);
            itemHolder.subtitleView.setTextColor(subtitleColor);
        }

        return view;
    }

    public void setCompact(boolean compact)
    {
        // Does not refresh the spinner; the new mode only shows in views bound after this call.
        this.compact = compact;
    }
}
