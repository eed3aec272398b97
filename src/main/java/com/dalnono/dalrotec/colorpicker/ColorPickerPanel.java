/*
 * Drives a color-choosing panel built inside a caller's view. It has a four-page pager (a picker
 * with recent colors, a custom palette, a default palette and a palette of color families), a hex
 * field and an old/new color preview. Every source of a color, whether a picker drag or a swatch
 * tap, writes hex text through setHexText. The text watcher then parses that text, notifies the
 * ColorListener, syncs the picker and sets the preview's new color, which getNewColor returns.
 * saveSelectedColor adds a color picked from the picker or the recent list to the recent store
 * only while it is still the preview's new color.
 */
package com.dalnono.dalrotec.colorpicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import com.google.android.material.tabs.TabLayout;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.SBViewPager;
import com.dalnono.dalrotec.colorpicker.custom_palette.PaletteEditorActivity;
import com.dalnono.dalrotec.BitmapUtil;
import com.dalnono.dalrotec.views.OldNewColorView;

import java.util.ArrayList;
import java.util.List;

import app.palette.PaletteStore;

/**
 * Not a View itself: it holds references into the view passed to the constructor and into the
 * pages it inflates for the pager.
 */
public class ColorPickerPanel {

    private static final String TAG = "ColorPickerPanel";

    /**
     * Page 0: the picker plus its row of recent-color swatches.
     */
    private View pickerView;
    private ColorPickerView colorPicker;

    /**
     * Chooses between 8-digit ARGB and 6-digit RGB in the hex field, and shows or hides the
     * picker's alpha slider.
     */
    private boolean alphaEnabled;
    private EditText colorEditText;

    private SBViewPager viewPager;
    private Context context;
    private OldNewColorView oldNewColorView;

    /**
     * Twenty-four shared slots, found by the tags "0" to "23", that show whichever family was
     * opened last.
     */
    private ColorView[] copicColorViews;
    private View copicPalette;
    private View customPalette;
    private View defaultPalette;

    private ColorListener colorListener;

    /**
     * Null until the picker or a recent swatch sets a color, and null again after clearSelection.
     * Palette taps leave it unchanged.
     */
    private Integer selectedColor;

    /**
     * ColorViews on the picker page, filled from the recent-colors store.
     */
    private List recentColorViews;

    /**
     * ColorViews on the custom palette page, filled from the custom-palette store.
     */
    private List customColorViews;


    public ColorPickerPanel(@NonNull View view,
                            boolean alpha,
                            @ColorInt int color) {
        context = view.getContext();
        alphaEnabled = alpha;
        // This runs before the hex field and the preview are looked up below, so nothing inside
        // initViews may call setHexText or reach the text watcher.
        initViews(color);

        colorEditText = view.findViewById(R.id.color_edit_text);

        // Eight digits with alpha and six without, matching the two formats of setHexText.
        colorEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter
                (alphaEnabled ? 8 : 6)});

        // "%08x" pads to eight digits. For example, 0xFF2187BB gives "ff2187bb" and 0x05FF0000
        // gives "05ff0000", and substring(2) drops the alpha to "2187bb" or "ff0000".
        String currentColorString = String.format("%08x", color);
        Log.d(TAG, "ColorManagerView: " + color + ", " + currentColorString);
        // This is set before the text watcher is attached, so the initial text neither calls
        // colorListener nor touches oldNewColorView, which is still unassigned here.
        colorEditText.setText(alphaEnabled
                ? currentColorString
                : currentColorString.substring(2));


        colorEditText.setOnEditorActionListener(this::onHexEditorAction);

        // The watcher reads oldNewColorView, which is assigned further down. This works only
        // because text changes come after the constructor returns.
        colorEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //NA
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // Partial or malformed input throws and is ignored, so the color changes only
                    // when the text parses. Six digits yield alpha FF, while eight carry their own
                    // alpha.
                    int newColor = Color.parseColor("#" + s.toString());

                    if (colorListener != null) {
                        colorListener.onColorChanged(newColor);
                    }

                    // The picker's listener writes back through setHexText, which re-enters this
                    // method. Skipping setColor when the colors already match ends that loop.
                    if (newColor != colorPicker.getColor()) {
                        colorPicker.setColor(newColor);
                    }

                    oldNewColorView.setNewColor(newColor);

                } catch (IllegalArgumentException e) {
                    // Invalid color hex value
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //NA
            }
        });

        oldNewColorView = view.findViewById(R.id.old_new_color_view);

        // Old and new start equal, and only the new side follows later edits.
        oldNewColorView.setNewColor(color);
        oldNewColorView.setOldColor(color);

        viewPager = view.findViewById(R.id.view_pager);


        // Pages are created once and reused. instantiateItem re-adds the same view and returns it
        // as its key, and destroyItem only detaches it, so swatch state survives paging.
        viewPager.setAdapter(new androidx.viewpager.widget.PagerAdapter() {

            @Override
            public int getCount() {
                // The order is fixed: 0 picker, 1 custom palette, 2 default palette, 3 family
                // palette. This count must match the switch below.
                return 4;
            }

            @Override
            public boolean isViewFromObject(View view, Object o) {
                return view == o;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                switch (position) {
                    case 0:
                        container.addView(pickerView);
                        return pickerView;
                    case 1:
                        container.addView(customPalette);
                        return customPalette;
                    case 2:
                        container.addView(defaultPalette);
                        return defaultPalette;
                    case 3:
                        container.addView(copicPalette);
                        return copicPalette;
                    default:
                        throw new IllegalArgumentException();
                }
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });


        // The panel opens on the default palette.
        viewPager.setCurrentItem(2);

        TabLayout tabLayout = view.findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager, true);
        // Both are forced left-to-right so page order and tab order stay the same under
        // right-to-left locales.
        tabLayout.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        viewPager.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

    }

    /**
     * Builds the three palette pages and the picker page and wires their clicks. It also reads
     * both stored palettes through loadCustomPalette and loadRecentColors.
     */
    private void initViews(int color) {
        Resources res = context.getResources();
        View.OnClickListener colorClickListener = this::onColorClick;

        //Initialize default palette view
        defaultPalette = LayoutInflater.from(context)
                .inflate(R.layout.color_picker_default_palette, null, false);

        for (View colorView : defaultPalette.getTouchables()) {
            if (!(colorView instanceof ColorView))
                continue;
            colorView.setOnClickListener(colorClickListener);
        }


        //Initialize custom palette view
        customPalette = LayoutInflater.from(context).inflate(R.layout.color_picker_custom_palette,
                null, false);
        customPalette.findViewById(R.id.edit_colors).setOnClickListener(this::openPaletteEditor);

        customColorViews = new ArrayList();

        // getTouchables lists only visible views, so the swatches must be collected here, before
        // fillColorViews hides the empty ones.
        for (View colorView : customPalette.getTouchables()) {
            if (!(colorView instanceof ColorView))
                continue;
            customColorViews.add(colorView);
            colorView.setOnClickListener(colorClickListener);
        }

        loadCustomPalette();

        //Initialize copic palette view
        copicPalette = LayoutInflater.from(context)
                .inflate(R.layout.color_picker_copic_palette, null, false);

        // The family arrays shown in these slots must hold at most 24 colors, or showPaletteColors
        // indexes past the end.
        copicColorViews = new ColorView[24];
        for (int i = 0; i < copicColorViews.length; i++) {
            // findViewWithTag compares tags with equals, so the layout's tags must be the strings
            // "0" to "23".
            copicColorViews[i] = copicPalette.findViewWithTag("" + i);

            copicColorViews[i].setOnClickListener(colorClickListener);

            copicColorViews[i].setVisibility(View.INVISIBLE);
        }

        // Each family button sets the hex text to its own color and shows its family's array in
        // the shared slots. The handlers cast the button to ColorView, so each button must be one.
        copicPalette.findViewById(R.id.bv).setOnClickListener(view
                -> onPaletteBvClick(res, view));

        copicPalette.findViewById(R.id.v).setOnClickListener((view) -> onPaletteVClick(res, view));

        copicPalette.findViewById(R.id.rv_0).setOnClickListener((view) -> onPaletteRv0Click(res,
                view));

        copicPalette.findViewById(R.id.rv_1).setOnClickListener((view) -> onPaletteRv1Click(res,
                view));

        copicPalette.findViewById(R.id.r_0).setOnClickListener((view) -> onPaletteR0Click(res,
                view));

        copicPalette.findViewById(R.id.r_1).setOnClickListener((view) -> onPaletteR1Click(res,
                view));

        copicPalette.findViewById(R.id.yr).setOnClickListener((view) -> onPaletteYrClick(res,
                view));

        copicPalette.findViewById(R.id.y).setOnClickListener((view) -> onPaletteYClick(res, view));

        copicPalette.findViewById(R.id.g_0).setOnClickListener((view) -> onPaletteG0Click(res,
                view));

        copicPalette.findViewById(R.id.g_1).setOnClickListener((view) -> onPaletteG1Click(res,
                view));

        copicPalette.findViewById(R.id.bg_0).setOnClickListener((view) -> onPaletteBg0Click(res,
                view));

        copicPalette.findViewById(R.id.bg_1).setOnClickListener((view) -> onPaletteBg1Click(res,
                view));

        copicPalette.findViewById(R.id.b_0).setOnClickListener((view) -> onPaletteB0Click(res, view));

        copicPalette.findViewById(R.id.b_1).setOnClickListener((view) -> onPaletteB1Click(res, view));


        copicPalette.findViewById(R.id.e_0).setOnClickListener((view) -> onPaletteE0Click(res, view));

        copicPalette.findViewById(R.id.e_1).setOnClickListener((view) -> onPaletteE1Click(res, view));

        copicPalette.findViewById(R.id.e_2).setOnClickListener((view) -> onPaletteE2Click(res, view));

        copicPalette.findViewById(R.id.c).setOnClickListener((view) -> onPaletteCClick(res, view));

        copicPalette.findViewById(R.id.w).setOnClickListener((view) -> onPaletteWClick(res, view));

        //Initialize color picker view
        pickerView = LayoutInflater.from(context).inflate(R.layout.color_picker_view, null,
                false);

        pickerView.findViewById(R.id.swap_button).setOnClickListener(this::onSwapButtonClick);

        colorPicker = pickerView.findViewById(R.id.color_picker);
        colorPicker.setAlphaSliderVisible(alphaEnabled);

        colorPicker.setColor(color);

        // Registered after the setColor above, so the initial color does not reach setHexText
        // while colorEditText is still null.
        colorPicker.setOnColorChangedListener(new ColorPickerView.OnColorChangedListener() {
            @Override
            public void onColorChanged(int newColor) {
                setHexText(newColor);
                selectedColor = newColor;
            }

            // Swiping is turned off while a drag on the picker is tracked, so the drag is not
            // taken as a page swipe, and turned back on when it stops.
            @Override
            public void onTrackingStopped() {
                viewPager.setSwipeEnabled(true);
            }

            @Override
            public void onTrackingStarted() {
                viewPager.setSwipeEnabled(false);
            }
        });


        View.OnClickListener recentColorClickListener = this::onRecentColorClick;
        recentColorViews = new ArrayList();
        // Recent swatches take a separate listener that also records selectedColor, which lets
        // saveSelectedColor store a tapped recent color.
        for (View colorView : pickerView.getTouchables()) {
            if (!(colorView instanceof ColorView))
                continue;

            recentColorViews.add(colorView);

            colorView.setOnClickListener(recentColorClickListener);
        }

        loadRecentColors();
    }

    /**
     * Palette taps only write the hex text and leave selectedColor alone.
     */
    private void onColorClick(View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
    }


    /**
     * All family handlers share this shape and differ only in the array resource they show.
     */
    private void onPaletteYClick(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.y));

    }

    private void onPaletteG0Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.g_0));

    }

    private void onPaletteG1Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.g_1));

    }

    private void onPaletteBg0Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();

        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.bg_0));

    }

    private void onPaletteBg1Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.bg_1));

    }

    private void onPaletteB0Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.b_0));

    }

    private void onPaletteB1Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.b_1));

    }

    private void onPaletteE0Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.e_0));

    }

    private void onPaletteE1Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.e_1));

    }

    private void onPaletteE2Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.e_2));

    }

    private void openPaletteEditor(View view) {
        context.startActivity(PaletteEditorActivity.createIntent(context));
    }

    private void onPaletteCClick(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.c));
    }

    private void onPaletteWClick(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.w));
    }

    /**
     * Moves to page 1, the custom palette, with a smooth scroll.
     */
    private void onSwapButtonClick(View view) {
        viewPager.setCurrentItem(1, true);
    }

    /**
     * selectedColor is set before the text so that saveSelectedColor can add this color to the
     * recent store again.
     */
    private void onRecentColorClick(View view) {
        int newColor = ((ColorView) view).getColor();

        selectedColor = newColor;
        setHexText(newColor);

    }

    /**
     * Folds away the copic family that a family button opened, as a canvas touch does on tablets.
     */
    public void collapse() {
        for (ColorView copicColorView : copicColorViews) {
            copicColorView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only drops focus. onHexEditorAction hides the keyboard before calling this.
     */
    public void hideInput() {
        colorEditText.clearFocus();
    }

    private void onPaletteBvClick(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.bv));
    }

    private void onPaletteVClick(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.v));
    }

    private void onPaletteRv0Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.rv_0));
    }

    private void onPaletteRv1Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.rv_1));
    }

    private void onPaletteR0Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.r_0));
    }

    private void onPaletteR1Click(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.r_1));
    }

    private void onPaletteYrClick(Resources res, View view) {
        int newColor = ((ColorView) view).getColor();
        setHexText(newColor);
        showPaletteColors(res.getIntArray(R.array.yr));
    }

    /**
     * Handles only Done: it hides the keyboard, drops focus and shows a toast if the text does not
     * parse. The color was already applied by the text watcher, and returning true consumes the
     * action.
     */
    private boolean onHexEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_DONE)
            return false;

        BitmapUtil.hideKeyboard(context, colorEditText);

        hideInput();

        try {
            Color.parseColor("#" + colorEditText.getText().toString());
        } catch (IllegalArgumentException e) {
            Toast.makeText(context, R.string.please_enter_valid_color, Toast.LENGTH_LONG).show();
        }

        return true;
    }

    /**
     * Hides all 24 slots, then shows the first colors.length of them with the array's colors. For
     * example, an array of 10 leaves slots 10 to 23 hidden.
     */
    private void showPaletteColors(int[] colors) {

        for (ColorView copicColorView : copicColorViews) {
            copicColorView.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < colors.length; i++) {
            copicColorViews[i].setVisibility(View.VISIBLE);
            copicColorViews[i].setColor(colors[i]);
        }


    }

    /**
     * Writes uppercase hex without '#': 0x80FF0000 gives "80FF0000" with alpha and "FF0000"
     * without. setText fires the text watcher, which applies the color everywhere.
     */
    private void setHexText(int color) {
        if (alphaEnabled) {
            colorEditText.setText(String.format("%08x", color).toUpperCase());
        } else {
            colorEditText.setText(String.format("%08x", color).toUpperCase().substring(2));
        }
    }

    /**
     * Hides every slot, then fills the first min(slots, colors) in order. With 5 colors and 8
     * slots, slots 5 to 7 stay hidden. The lists are raw, so their entries must be ColorViews and
     * Integers.
     */
    private static void fillColorViews(@NonNull List colorViews, @NonNull List colors) {

        for (View colorView : (List<View>) colorViews) {
            colorView.setVisibility(View.INVISIBLE);
        }

        int colorsSize = colors.size();
        int colorViewsSize = colorViews.size();

        for (int i = 0; i < colorViewsSize && i < colorsSize; i++) {
            ColorView colorView = (ColorView) colorViews.get(i);
            colorView.setColor((Integer) colors.get(i));
            colorView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Follows the last hex text that parsed, since the text watcher is what sets it.
     */
    public int getNewColor() {
        return oldNewColorView.getNewColor();
    }

    /**
     * Rereads the custom palette from its store. The views collected at build time are refilled,
     * not recreated.
     */
    public void loadCustomPalette() {
        List customColors = PaletteStore.ofCustomPalette(context).readColors();
        fillColorViews(customColorViews, customColors);
    }

    /**
     * Rereads both stored palettes, for a panel that stays open while they change.
     */
    public void refreshColors() {
        loadCustomPalette();
        loadRecentColors();
    }

    public void loadRecentColors() {
        List recentColors = PaletteStore.ofRecentColors(context).readColors();
        fillColorViews(recentColorViews, recentColors);
    }

    /**
     * After this, saveSelectedColor does nothing until the picker or a recent swatch sets a color
     * again.
     */
    public void clearSelection() {
        selectedColor = null;
    }

    /**
     * Sets the foreground drawable on every swatch group. The family slots are also walked through
     * copicColorViews, because hidden slots are missing from getTouchables.
     */
    public void updateViews() {

        for (View view : (List<View>) recentColorViews) {
            if (view instanceof ColorView) {
                ((ColorView) view).setImageResource(R.drawable.foreground);
            }
        }

        for (View view : defaultPalette.getTouchables()) {
            if (view instanceof ColorView) {
                ((ColorView) view).setImageResource(R.drawable.foreground);
            }
        }

        for (View view : (List<View>) customColorViews) {
            if (view instanceof ColorView) {
                ((ColorView) view).setImageResource(R.drawable.foreground);
            }
        }

        for (View view : copicPalette.getTouchables()) {
            if (view instanceof ColorView) {
                ((ColorView) view).setImageResource(R.drawable.foreground);
            }
        }

        for (ColorView colorView : copicColorViews) {
            if (colorView instanceof ColorView) {
                colorView.setImageResource(R.drawable.foreground);
            }
        }
    }

    /**
     * Called from the text watcher for each hex text that parses, whatever wrote it: typing, the
     * picker or a swatch.
     */
    public interface ColorListener {

        /**
         * @param newColor ARGB format.
         */
        void onColorChanged(int newColor);
    }

    /**
     * Holds one listener. A new call replaces it, and null stops the callbacks.
     */
    public void setOnColorSelectedListener(ColorListener colorListener) {
        this.colorListener = colorListener;
    }

    /**
     * Adds the color to recents only while a picker or recent choice is still the preview's color.
     * For example, dragging to 0xFF112233 and then tapping a palette swatch 0xFFFF0000 leaves the
     * new color different, so nothing is saved.
     */
    public void saveSelectedColor() {
        if (selectedColor == null) {
            return;
        }

        // The int == Integer comparison unboxes selectedColor, so the colors are compared by
        // value.
        if (getNewColor() == selectedColor) {
            PaletteStore.ofRecentColors(context).addColor(selectedColor);
        }
    }
}
