/*
 * Runs the drawing screen. It builds a sketch (a Project) in one of three ways: blank, from an
 * image, or loaded in the background by id. It then creates a DrawingEngine sized to that sketch
 * and wires it to the canvas (a LayerView inside a LayerViewContainer), a RecyclerView of layers,
 * a bottom sheet of brush tools and a window of per-layer actions. Dialogs and other activities
 * report back through onActivityResult by request code, and colour pickers also report through
 * onColorResult. Every layer is given the shared historyListener, so edits collect in one
 * EditHistory that drives the undo and redo buttons. setUpUi fills the views only once
 * drawingTools exists, so it runs from onResume, or from onSketchLoaded when the sketch is loaded
 * asynchronously.
 */
package app.dalrotec.tools;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import editors.FillOperation;
import editors.FillTool;
import editors.ShapeEditor;
import panels.ImageToolPanel;
import panels.LayerEditor;
import panels.ShapeToolPanel;
import panels.SketchToolPanel;
import panels.TextToolPanel;
import history.CompositeAction;
import app.dialogs.ConfirmDialog;
import app.dialogs.FontFamilyDialogFragment;
import app.dialogs.ImageLayer;
import app.dialogs.PleaseWaitDialogFragment;
import app.dialogs.Project;
import app.dialogs.TextDialogFragment;
import app.lowmemory.LowMemoryDialog;
import app.shape.CurveLayer;
import app.shape.ResizableShape;
import app.shape.ShapeLayer;
import app.storage.FileTasksThread;
import app.tracking.DrawingAnalytics;
import app.tracking.EditingAnalytics;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.BitmapUtil;
import com.dalnono.dalrotec.BrushPreview;
import com.dalnono.dalrotec.ColorLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.EditHistory;
import com.dalnono.dalrotec.LayerItemView;
import com.dalnono.dalrotec.LayerManager;
import com.dalnono.dalrotec.LayerView;
import com.dalnono.dalrotec.LayerViewContainer;
import com.dalnono.dalrotec.LayerWindow;
import com.dalnono.dalrotec.R;
import com.dalnono.dalrotec.RateUsTracker;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;
import com.dalnono.dalrotec.colorpicker.ColorPickerDialogFragment;
import com.dalnono.dalrotec.colorpicker.ColorPickerPanel;
import com.dalnono.dalrotec.drawingtools.DrawingEngine;
import com.dalnono.dalrotec.views.PixelSelectorView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DrawingFragment extends Fragment implements View.OnLayoutChangeListener,
        ColorPickerDialogFragment.OnColorResultListener, LowMemoryDialog.LayerSource {
    /**
     * Closes the innermost open tool first: the fill tool, then the transform tool, the shape
     * editor, the layer editor and finally the layer window. Only when none of these is open does
     * it ask whether to save, and that answer comes back as request 103. It returns true in every
     * branch, so the back press is always consumed here.
     */
    public boolean handleBackPress() {
        if (fillTool != null && !fillTool.isClosed()) {
            fillTool.close(true);
        } else if (transformTool != null && !transformTool.isFinished()) {
            transformTool.finishWith(0);
        } else if (shapeEditor != null && !shapeEditor.isClosed()) {
            shapeEditor.close(true);
        } else if (currentTool != null && !currentTool.isClosed()) {
            currentTool.close(true);
        } else if (layerWindow.getVisibility() == View.VISIBLE) {
            closeLayerWindow();
        } else {
            // The positive button is labelled save. Case 103 of onActivityResult treats RESULT_OK
            // as save and any other result as discard.
            ConfirmDialog confirmDialog = ConfirmDialog.newInstance(
                    getString(R.string.message_save_sketch_or_not),
                    getString(R.string.save), getString(R.string.discard));
            confirmDialog.setTargetFragment(this, 103);
            confirmDialog.show(getParentFragmentManager(), "tag");
        }
        return true;
    }
    /*
        ###############################
        #       bottom sheet          #
        ###############################
     */
    private ViewGroup bottomSheet;
    /**
     * Repainted after every change to brush size, opacity, type or colour. It is also repainted
     * when the background colour changes, through backgroundColorListener.
     */
    private BrushPreview brushPreview;
    private ImageView crayonToolView;
    private AppCompatSeekBar brushSizeSeekBar;
    private ImageView pencilToolView;
    private ImageView markerToolView;
    private ImageView penToolView;
    private AppCompatSeekBar brushOpacitySeekBar;
    private ImageButton showHideSheetButton;
    private ImageView calligraphyToolView;
    private ColorPickerPanel colorPickerView;
    private ImageView bucketToolView;
    private ImageView selectionToolView;
    private ImageView eraserToolView;
    private ViewGroup paintToolBar;
    private ImageView brush0ToolView;
    private ImageView brush1ToolView;
    private ImageView brush2ToolView;
    private ImageView brush3ToolView;
    private ImageView brushColorView;
    /**
     * Read from resources in onCreateView. It selects the tablet layout, where the bottom sheet
     * slides horizontally and an inline colour panel is used, or the phone layout, where the sheet
     * slides vertically and colours come from dialogs.
     */
    private boolean isTablet;
    private boolean isRightToLeft;
    private AppCompatSeekBar opacitySeekBar;
    /**
     * Read in onLayoutChange. When it is set, the next layout pass of the bottom sheet expands the
     * sheet once and then clears the flag.
     */
    private boolean bottomSheetLayoutPending = false;
    private View increaseButton;
    private View decreaseButton;
    private TextView opacityPercentageText;
    private View opacityTextView;
    private View windowLayerLine;
    /*
        ###############################
        #       canvas and layers     #
        ###############################
     */
    private LayerView layerView;
    private ShapeEditor shapeEditor;
    /**
     * The open layer editor panel, or null. It is set by openLayerEditor and cleared by
     * onToolResult. Cases 110 and 111 of onActivityResult cast it to TextToolPanel.
     */
    private LayerEditor currentTool;
    private LayerViewContainer layerViewContainer;
    /**
     * Both callbacks are method references to enterFillMode and enterTransformMode. They are
     * created in onCreate and handed to every SketchLayer made here, so a layer can switch this
     * fragment into fill or transform mode.
     */
    private SketchLayer.FillModeListener fillModeCallback;
    private SketchLayer.TransformModeListener layerTransformCallback;
    /**
     * Non-null while a selection is being transformed; handleBackPress checks it. It is created in
     * enterTransformMode.
     */
    private SelectionToolView transformTool;
    /**
     * Created by enterFillMode and nulled by onFillModeDone. onColorResult uses it for request
     * 112.
     */
    private FillTool fillTool;
    private ViewGroup topContainer0;
    private ViewGroup topContainer1;
    /**
     * Installed on the sketch's colour layer by attachLayerListeners, so a background colour
     * change repaints the brush preview.
     */
    private ColorLayer.ColorChangeListener backgroundColorListener = new ColorLayer.ColorChangeListener() {
        @Override
        public void onColorChanged(int color) {
            brushPreview.invalidate();
        }
    };
    /*
        ###############################
        #        layer window         #
        ###############################
     */
    private View layerWindowButtonsContainer;
    private View deleteButton;
    private View clearButton;
    private View duplicateButton;
    /**
     * Popup of actions for one layer, such as edit, merge, clear, delete, duplicate and opacity.
     * The layer it acts on is held in selectedLayer.
     */
    private LayerWindow layerWindow;
    private View mergeButton;
    private View editButton;
    private View layerWindowRoot;
    /**
     * Set when a layer's window button is pressed, and set back to null after each window action
     * or an outside touch. closeLayerWindow calls onWindowClosed on it, so it must still be set
     * whenever the window is closed.
     */
    private BaseLayer selectedLayer;
    /*
        ###############################
        #       other views           #
        ###############################
     */
    private ViewGroup actionBar;
    private ImageButton undoButton;
    private ImageButton redoButton;
    private ImageButton hideBarsButton;
    private ImageButton showBarsButton;
    private ViewGroup layersBar;
    private RecyclerView layersRecyclerView;
    private LayersAdapter layersAdapter;
    private PixelSelectorView pixelSelector;
    /*
        ###############################
        #      listeners etc.         #
        ###############################
     */
    private EditHistory.ActionStack historyListener = new EditHistory.ActionStack() {
        @Override
        public void addAction(EditHistory.HistoryAction action) {
            history.addAction(action);
            setUndoEnabled(true);
            setRedoEnabled(false);
        }
    };
    /*
        ###############################
        #            other            #
        ###############################
     */
    private EditHistory history;
    /**
     * The sketch being edited. It is built in onCreate or replaced in onSketchLoaded. finishSketch
     * and onPause copy the layer list back into it.
     */
    private Project sketch;
    private DrawingEngine drawingTools;
    /**
     * Written when the camera is launched from case 105. Case 106 reads it back, because the
     * camera result itself carries only a status.
     */
    private File cameraImageFile;
    /**
     * The selection saved before an editor or the background colour picker takes over the
     * selection. It is restored by onToolResult, by applyPickedColor, and by the cancel path of
     * case 101.
     */
    private DrawableItem lastSelectedLayer;
    private EditingAnalytics editingAnalytics;
    /**
     * Routes every returned result by request code. Each code matches the target code set where
     * that dialog or activity was started, and some cases return early on a non-OK result before
     * touching the intent data.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d("DrawingFragment", "onActivityResult(requestCode = " + requestCode + ", resultCode=" +
                resultCode + ", intent)");

        switch (requestCode) {
        case 106: // camera capture
            if (resultCode != Activity.RESULT_OK)
                break;
            // decodeFile yields null when the file cannot be decoded. addImageLayer handles a null
            // bitmap with a toast.
            addImageLayer(BitmapFactory.decodeFile(cameraImageFile.getPath()));
            break;
        case 107: // more options menu
            if (resultCode != Activity.RESULT_OK)
                return;
            // The menu indices are 0 to toggle the zoom fit, 1 to add text, 2 to add an image and
            // 3 to add a shape. Any other index does nothing.
            int selectedOption = data.getIntExtra("selected_option", 0);
            switch (selectedOption) {
                case 0:
                    fitSketchToView();
                    break;
                case 1:
                    showTextDialog();
                    break;
                case 2:
                    addImage();
                    break;
                case 3:
                    showAddShapeDialog();
                    break;
            }
            break;
            case 105: // add image source
                // Option 0 opens the system picker for image content, with its result as 102.
                // Option 1 launches the camera, with its result as 106. Any other value throws.
                int chosenOption = data.getIntExtra("chosen_option_key", -1);
                if (chosenOption == 0) {
                    openImagePicker();
                } else if (chosenOption == 1) {
                    try {
                        Intent takePictureIntent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);

                        cameraImageFile = createImageFile();
                        // The authority is the package name plus a fixed suffix. FileProvider
                        // requires it to match a provider declared by the app, otherwise
                        // getUriForFile throws IllegalArgumentException.
                        Uri photoURI = FileProvider.getUriForFile(getContext(),
                                getContext().getApplicationContext().getPackageName() + ".com.example.dalrotec.provider",
                                cameraImageFile);
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                        startActivityForResult(takePictureIntent, 106);
                    } catch (IOException e) {
                        e.printStackTrace();
                        Toast.makeText(getContext(), R.string.error_while_adding_image, Toast.LENGTH_LONG).show();
                    }
                } else {
                    throw new RuntimeException("Unknown option");
                }
                break;
        case 102: { // picked image
            if (resultCode != Activity.RESULT_OK)
                return;
            try {
                Uri imageUri = data.getData();
                // The whole image is read through the content resolver. A read failure shows a
                // toast, is logged and is reported to Crashlytics, and no layer is added.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), imageUri);
                addImageLayer(bitmap);
            } catch (IOException e) {
                Log.e("DrawingFragment", "onActivityResult: failed to load an image", e);
                Toast.makeText(getContext(), R.string.failed_to_load_image, Toast.LENGTH_LONG).show();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
            break;
        }
            case 104: // shape picker
                if (resultCode != Activity.RESULT_OK)
                    return;
                float shapeWidth;
                float shapeHeight;
                float shapeMarginLeft;
                float shapeMarginTop;

                // When zoomed in past 1, a new shape is placed in the part of the sketch currently
                // on screen. Otherwise it uses the whole sketch.
                if (layerViewContainer.getScaleFactor() > 1f) {
                    shapeWidth = layerViewContainer.getShownWidth();
                    shapeHeight = layerViewContainer.getShownHeight();
                    // The visible origin in sketch units is the negated translation divided by the
                    // zoom factor. For example, a translation of (-600, -300) at factor 3 gives
                    // (200, 100).
                    shapeMarginLeft = (-layerViewContainer.getTranslation()[0]) / layerViewContainer.getScaleFactor();
                    shapeMarginTop = (-layerViewContainer.getTranslation()[1]) / layerViewContainer.getScaleFactor();
                } else {
                    shapeWidth = sketch.getWidth();
                    shapeHeight = sketch.getHeight();

                    shapeMarginLeft = 0;
                    shapeMarginTop = 0;
                }

                ShapeLayer shapeLayer;
                if (data.getIntExtra("selected_shape", -1) != -1) {
                    ResizableShape shapeItem = new ResizableShape(sketch.getWidth(), sketch.getHeight());
                    shapeLayer = shapeItem;
                    shapeItem.setShapeType(data.getIntExtra("selected_shape", 0));

                    // A shape is given half the target area and is centred in it. For example, an
                    // area of 1000 x 800 at margin (0, 0) gives a shape of 500 x 400 at (250,
                    // 200).
                    float initialShapeWidth = shapeWidth / 2f;
                    float initialShapeHeight = shapeHeight / 2f;
                    shapeItem.setSize(initialShapeWidth, initialShapeHeight);

                    float shapeOffsetX = (shapeWidth - initialShapeWidth) / 2f;
                    float shapeOffsetY = (shapeHeight - initialShapeHeight) / 2f;

                    shapeItem.setPosition(shapeMarginLeft + shapeOffsetX, shapeMarginTop + shapeOffsetY);
                } else {
                    // A curve is given the full target area, positioned at its top-left corner.
                    // When "selected_curve" is missing it defaults to 4.
                    CurveLayer curve = new CurveLayer(sketch.getWidth(), sketch.getHeight());
                    shapeLayer = curve;
                    curve.setCurve(data.getIntExtra("selected_curve", 4),
                            shapeWidth, shapeHeight);
                    shapeLayer.setPosition(shapeMarginLeft, shapeMarginTop);
                }
                // The history listener is attached before the layer is added. The true flag marks
                // the layer as user-added, and onLayerInserted opens the editor of a user-added
                // layer that is not a SketchLayer.
                shapeLayer.setHistoryListener(historyListener);
                layerView.addLayer(shapeLayer, true);
                break;
        case 101: // color of the background color layer
            // openLayerColorPicker has already selected the colour layer and started its editing,
            // so each branch here must finish that editing and restore the earlier selection.
            ColorLayer colorLayer = layerView.getLayers().getColorLayer();
            // On cancel the colour layer leaves editing without keeping
            // the change, and selection returns to the layer saved by openLayerColorPicker.
            if (resultCode != Activity.RESULT_OK) {
                colorLayer.finishEditing(false);
                selectLayer(lastSelectedLayer);
                return;
            }
            boolean isPixel = data.getBooleanExtra("pick_color_from_screen", false);
            // When picking from the screen, editing stays open until a pixel is chosen.
            // applyPickedColor then sets the colour, commits it and restores the selection.
            if (isPixel) {
                showPixelSelector(data.getIntExtra("old_color", Color.WHITE),
                    pickedColor -> applyPickedColor(colorLayer, pickedColor));
            } else {
                colorLayer.setColor(data.getIntExtra("selected_color", Color.WHITE));
                colorLayer.finishEditing(true);
                selectLayer(lastSelectedLayer);

                // On tablets the inline colour panel stays on screen, so it is refreshed to
                // reflect the change.
                if (isTablet) {
                    colorPickerView.refreshColors();
                    colorPickerView.updateViews();
                }
            }
                break;

            case 103: // save or discard
                finishSketch(resultCode == Activity.RESULT_OK);
                break;
            case 100: // new text layer
                String text = data.getStringExtra("com.example.sketchbook.TextDialog.text");
                // An empty entry adds no layer.
                if (text.equals("")) {
                    return;
                }
                TextLayer textLayer = new TextLayer(sketch.getWidth(), sketch.getHeight());
                textLayer.setText(text);
                textLayer.setHistoryListener(historyListener);
                layerView.addLayer(textLayer, true);
                break;
            case 110: // edited text
                // currentTool is a TextToolPanel here, because request 110 is started only by
                // onTextEditClicked, which is handed only to TextToolPanel.create. Clearing the
                // text deletes the layer: the panel is closed without applying, and then the layer
                // it edited is removed.
                TextToolPanel textPanel = (TextToolPanel) currentTool;
                String newText = data.getStringExtra("com.example.sketchbook.TextDialog.text");
                if (newText.length() == 0) {
                    BaseLayer toRemove = textPanel.getLayer();
                    textPanel.close(false);
                    layerView.removeLayer(toRemove);
                } else {
                    textPanel.setText(newText);
                }
                break;
            case 111: // font family and style
                if (resultCode != Activity.RESULT_OK)
                    return;
                String fontFamily = data.getStringExtra("selected_font_family_key");
                // Typeface.NORMAL is used when no style is returned.
                int fontStyle =
                        data.getIntExtra("selected_font_style_key", Typeface.NORMAL);
                ((TextToolPanel) currentTool).setFont(fontFamily, fontStyle);
                break;
            case 108: // storage permission denied
                if (resultCode != Activity.RESULT_OK)
                    return;
                // Request 108 comes from the dialog that explains a denied storage permission.
                // Confirming it opens the app's system settings.
                BitmapUtil.openAppSettings(this);
                break;
            case 109: // brush color
                if (resultCode != Activity.RESULT_OK)
                    return;
                boolean isBrushPixel = data.getBooleanExtra("pick_color_from_screen", false);
                // Brush colour may come straight from the dialog or be picked from the canvas. The
                // picked value goes through setPixelColor, which forces it opaque.
                if (isBrushPixel) {
                    showPixelSelector(data.getIntExtra("old_color", Color.WHITE),
                            pickedColor -> setPixelColor(pickedColor));
                } else {
                    setBrushColor(data.getIntExtra("selected_color", Color.WHITE));
                }
                break;
        }
    }

    /**
     * The fragment saves no sketch state of its own; onSaveInstanceState stores only the "key"
     * flag. A recreated instance therefore finishes the activity. It still calls super.onCreate
     * with null, so no saved child state is restored.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getBoolean("key", false)) {
            super.onCreate(null);
            getActivity().finish();
            return;
        }

        super.onCreate(savedInstanceState);
        FirebaseCrashlytics.getInstance().log("onCreate()");

        setRetainInstance(false);

        history = new EditHistory();
        // Set before any layer is created, since attachLayerListeners hands them to the layers.
        fillModeCallback = this::enterFillMode;
        layerTransformCallback = this::enterTransformMode;

        // The arguments choose the mode. Dimensions create a blank sketch, an image URI creates a
        // sketch from that image, and otherwise the sketch is loaded by id in the background.
        long sketchId = getArguments().getLong("sketch_id", 0);
        int[] dimensions = getArguments().getIntArray("sketch_dimension");
        if (dimensions != null) {
            //new sketch
            sketch = new Project(sketchId);
            sketch.setSize(dimensions[0], dimensions[1]);

            //Initialize drawing tools
            drawingTools = new DrawingEngine(getContext(),
                    sketch.getWidth(), sketch.getHeight());
            // A new sketch starts with a single empty SketchLayer. attachLayerListeners then wires
            // it, together with the colour layer.
            sketch.initLayers(new SketchLayer(sketch.getWidth(), sketch.getHeight()));
            attachLayerListeners();
            FirebaseCrashlytics.getInstance().log("creating a new sketch");
        } else if (getArguments().getParcelable("image_uri") != null) {
            //sketch from bitmap
            FirebaseCrashlytics.getInstance().log("Creating a sketch from an image");
            try {
                Uri imageUri = getArguments().getParcelable("image_uri");
                Bitmap b = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(),
                        imageUri);

                Point size = new Point();
                getActivity().getWindowManager().getDefaultDisplay().getRealSize(size);

                // The screen's real size bounds the imported image. If both sides are larger, the
                // bitmap is fitted to the height and, if still too wide, to the width. For
                // example, a 4000 x 3000 bitmap on a 1080 x 2340 screen gives 2340/3000 = 0.78,
                // then 3120 > 1080, so 1080/4000 = 0.27 and 1080 x 810.
                float sw = size.x;
                float sh = size.y;
                float bw = b.getWidth();
                float bh = b.getHeight();
                float scale;
                if (bw > sw && bh > sh) {
                    //both bitmap dimensions are larger
                    scale = sh / bh;
                    int scaledWidth = (int) (b.getWidth() * scale);
                    if (scaledWidth > sw) {
                        scale = sw / bw;
                    }
                } else if (bw > sw && bh < sh) {
                    //bitmap width is larger
                    scale = sw / bw;
                } else if (bw < sw && bh > sh) {
                    //bitmap height is larger
                    scale = sh / bh;
                } else {
                    //both dimensions are smaller
                    scale = 1f;
                }
                // The bitmap's pixels are resampled only when it is shrunk. Smaller images keep
                // their pixels and are enlarged through the item's scale instead.
                if (scale != 1) {
                    int newWidth = (int) (bw * scale);
                    int newHeight = (int) (bh * scale);
                    b = BitmapUtil.scaleBitmap(b, newWidth, newHeight);
                }
                sketch = new Project( System.currentTimeMillis());
                // An image smaller than the screen in both sides gets a sketch larger than itself.
                // For example, 540 x 400 on 1080 x 2340 tries 2340/400 = 5.85, but 540 x 5.85 =
                // 3159 > 1080, so the factor becomes 2 and the sketch is 1080 x 800.
                if (bw < sw && bh < sh) {
                    scale = sh / bh;
                    int scaledWidth = (int) (b.getWidth() * scale);
                    if (scaledWidth > sw) {
                        scale = sw / bw;
                    }

                    sketch.setSize((int) (b.getWidth() * scale), (int) (b.getHeight() * scale));
                } else {
                    sketch.setSize(b.getWidth(), b.getHeight());
                }

                //Initialize drawing tools
                drawingTools = new DrawingEngine(getContext(),
                        sketch.getWidth(), sketch.getHeight());

                //init background drawing tool
                BitmapItem bitmapItem = new BitmapItem(sketch.getWidth(), sketch.getHeight());
                // The image becomes its own layer, listed before the empty drawing layer in
                // initLayers. When the sketch was enlarged, the item takes the same factor and is
                // centred.
                bitmapItem.setBitmap(b);
                bitmapItem.setHistoryListener(historyListener);

                if (bw < sw && bh < sh) {
                    bitmapItem.setScale(scale);
                    bitmapItem.center();
                }
                sketch.initLayers(bitmapItem, new SketchLayer(sketch.getWidth(), sketch.getHeight()));
                attachLayerListeners();

                // These checks only report to Crashlytics when the result does not fit the screen,
                // or matches neither screen side. They leave the sketch unchanged.
                if (b.getWidth() > sw || b.getHeight() > sh)
                    FirebaseCrashlytics.getInstance().recordException(new Exception("In creating a sketch: sw = " + sw +
                            ", sh = " + sh + ", bw = " + b.getWidth() + ", bh = " + b.getHeight()));
                float scaledBitmapWidth =  b.getWidth() * bitmapItem.getScale();
                float scaledBitmapHeight = b.getHeight() * bitmapItem.getScale();
                if (scaledBitmapHeight > sh || scaledBitmapWidth > sw ||
                        (scaledBitmapHeight != sh && scaledBitmapWidth != sw)) {
                    FirebaseCrashlytics.getInstance().log("scaledWidth = " + scaledBitmapWidth);
                    FirebaseCrashlytics.getInstance().log("scaledHeight = " + scaledBitmapHeight);
                    FirebaseCrashlytics.getInstance().log("screenWidth = " + sw);
                    FirebaseCrashlytics.getInstance().log("screenHeight = " + sh);

                    FirebaseCrashlytics.getInstance().recordException(
                            new Exception("While creating a sketch: displayed ImageLayer is larger than the screen."));
                }

            } catch (IOException e) {
                Log.e("DrawingFragment", "onCreate: failed to load an image", e);
                Toast.makeText(getContext(), R.string.failed_to_load_image, Toast.LENGTH_LONG).show();
                getActivity().finish();
                FirebaseCrashlytics.getInstance().recordException(e);
                return;
            }
        } else {
            //load sketch from file
            FirebaseCrashlytics.getInstance().log("Loading a sketch");
            // The tag must match the one looked up in onSketchLoaded, which dismisses this dialog
            // once loading ends.
            PleaseWaitDialogFragment.newInstance().show(getParentFragmentManager(),
                    "please_wit_dialog");
            FileTasksThread.getInstance(getContext()).requestLoad(sketchId,
                    this::onSketchLoaded);
        }
    }

    /**
     * Looks up every view, connects click and seek bar handlers, and sets up layer dragging.
     * Filling views with sketch data waits for setUpUi, because the sketch may still be loading.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        isTablet = !getResources().getBoolean(R.bool.is_phone);
        isRightToLeft = getResources().getBoolean(R.bool.is_right_to_left);
        View view = inflater.inflate(R.layout.fragment_drawing, container, false);
        pixelSelector = view.findViewById(R.id.location_selector);
        topContainer0 = view.findViewById(R.id.top_view_container_0);
        topContainer1 = view.findViewById(R.id.top_view_container_1);

        layerViewContainer = view.findViewById(R.id.container);
        // Each touch on the canvas first collapses the open panels through onCanvasTouchStart.
        layerViewContainer.setOnTouchStartListener(this::onCanvasTouchStart);

        layerView = view.findViewById(R.id.layers_view);
        layerView.setLayerViewListener(new LayerView.LayerViewListener() {
            // A touch on a hidden layer moves the selection to the next visible SketchLayer. If
            // there is none, an empty layer is added without opening an editor.
            @Override
            public void onHiddenLayerTouched() {
                SketchLayer currentLayer = findNextSketchLayer();
                if (currentLayer != null) {
                    selectLayer(currentLayer);
                } else {
                    addLayer(false);
                }
            }

            // Returns true to stop the touch from drawing. The selection tool on an image layer
            // copies it into a new sketch layer as one undo step and then lets the touch through.
            // The fill and eraser tools are refused with a message. Any other tool is redirected
            // to a sketch layer.
            @Override
            public boolean canBlockTouch() {
                int tool = drawingTools.getBrush().getType();
                if (tool == 1001) {
                    // selection tool
                    if (layerView.getLayers().getSelected()
                            instanceof BitmapItem) {
                        addLayerWithHistory();
                        return false;
                    } else {
                        Toast.makeText(getContext(),
                                R.string.selection_tool_error_message, Toast.LENGTH_LONG)
                                .show();
                        return true;
                    }
                } else if (tool != 100
                        && tool != 1000) {
                    SketchLayer currentLayer = findNextSketchLayer();
                    if (currentLayer != null) {
                        selectLayer(currentLayer);
                    } else {
                        addLayer(false);
                    }
                } else {
                    int msg;
                    if (tool == 1000) {
                        msg = R.string.fill_tool_error_message;
                    } else {
                        msg = R.string.eraser_error_message;
                    }
                    Toast.makeText(getContext(), msg, Toast.LENGTH_LONG).show();
                    return true;
                }
                return false;
            }

            /**
             * Find the next visible sketch layer after the current selected layer
             */
            private SketchLayer findNextSketchLayer() {
                // Scanning starts just after the selected index. If the selection is not in the
                // list, indexOf gives -1 and the scan starts at 0.
                List<DrawableItem> layers = layerView.getLayers().getList();
                int i = layers.indexOf(layerView.getLayers().getSelected());
                i++;
                while (i < layers.size()) {
                    if (layers.get(i) instanceof SketchLayer &&
                            layers.get(i).isVisible()) {
                        return (SketchLayer) layers.get(i);
                    }
                    i++;
                }
                return null;
            }
        });

        layerView.getLayers().setHistoryListener(historyListener);
        // Keeps the adapter's list and rows in step with the layer manager's inserts, removals,
        // moves and visibility changes.
        layerView.getLayers().setLayerListener(new LayerManager.LayerListener() {
            @Override
            public void onLayerVisibilityChanged(DrawableItem layer) {
                int position = layersAdapter.layers.indexOf(layer);
                layersAdapter.notifyItemChanged(position);
            }

            @Override
            public void onLayerMoved(int from, int to) {
                DrawingFragment.this.layersAdapter.moveItem(from, to);
            }

            @Override
            public void onLayerInserted(DrawableItem layer, int position,
                          boolean isUser) {
                // The new layer becomes selected. The list then scrolls to its last position,
                // which the reversed layout shows at the top.
                layersAdapter.layers.add(position, layer);
                layersAdapter.notifyItemInserted(position);

                selectLayer(layer);

                layersRecyclerView.scrollToPosition(layersAdapter.getItemCount() - 1);

                // A user-added image, text or shape layer opens its editor straight away. Sketch
                // layers do not.
                if (isUser && !(layer instanceof SketchLayer))
                    openLayerEditor(layer);
            }

            @Override
            public void onLayerRemoved(DrawableItem layer) {
                // After a removal the selection moves to the item now at the same index, or to the
                // one before it if the last item was removed. For example, removing index 3 from 4
                // items selects index 2.
                int layerIndex = layersAdapter.layers.indexOf(layer);
                layersAdapter.layers.remove(layerIndex);

                int newSelection = layerIndex;
                if (layerIndex == layersAdapter.layers.size())
                    newSelection--;

                layersAdapter.notifyItemRemoved(layerIndex);
                selectLayer(layersAdapter.layers.get(newSelection));
            }
        });

        actionBar = view.findViewById(R.id.action_bar);
        view.findViewById(R.id.done).setOnClickListener(this::onDoneClicked);

        undoButton = view.findViewById(R.id.undo);
        undoButton.setOnClickListener(this::onUndoClicked);
        // Both buttons start disabled. The setters change a button only when its state actually
        // differs.
        setUndoEnabled(false);

        redoButton = view.findViewById(R.id.redo);
        redoButton.setOnClickListener(this::onRedoClicked);
        setRedoEnabled(false);

        view.findViewById(R.id.hide_show_layers).
                setOnClickListener(this::onToggleLayersClicked);
        // Tablets have a separate button for each add and zoom action. Phones route them through
        // one menu dialog that returns request 107.
        if (isTablet) {
            view.findViewById(R.id.add_image).
                    setOnClickListener(this::onAddImageClicked);
            view.findViewById(R.id.add_shape).
                    setOnClickListener(this::onAddShapeClicked);
            view.findViewById(R.id.add_text).
                    setOnClickListener(this::onAddTextClicked);
            view.findViewById(R.id.zoom_out).
                    setOnClickListener(this::onZoomOutClicked);
        } else {
            view.findViewById(R.id.menu).setOnClickListener(this::onMenuClicked);
        }

        hideBarsButton = view.findViewById(R.id.hide_bars);
        hideBarsButton.setOnClickListener(this::onHideBarsClicked);

        showBarsButton = view.findViewById(R.id.show_bars);
        showBarsButton.setOnClickListener(this::onShowBarsClicked);

        view.findViewById(R.id.add_layer_button).
                setOnClickListener(this::onAddLayerClicked);

        // In a right-to-left tablet layout the sheet slides from the other side, so the toggle
        // arrow starts mirrored.
        showHideSheetButton = view.findViewById(R.id.show_hide_bottom_sheet);
        if (isTablet && isRightToLeft)
            showHideSheetButton.setImageResource(R.drawable.ic_arrow_right);
        showHideSheetButton.setOnClickListener(this::onBottomSheetToggleClicked);

        //        #############################
        //        #   bottom sheet init       #
        //        #############################
        paintToolBar = view.findViewById(R.id.paint_tool_bar);

        // The inline colour panel exists only in layouts that include it. Picking a colour there
        // sets the brush colour directly.
        View colorManagerView = view.findViewById(R.id.pt_color_manager_view);
        if (colorManagerView != null) {
            colorPickerView = new ColorPickerPanel(colorManagerView,
                    false, Color.BLACK);
            colorPickerView.setOnColorSelectedListener(this::setBrushColor);
        }

        View pixelPicker = view.findViewById(R.id.pick_pixel);
        if (pixelPicker != null)
            pixelPicker.setOnClickListener(this::onPickPixelClicked);

        bottomSheet = view.findViewById(R.id.bottom_sheet);
        bottomSheet.addOnLayoutChangeListener(this);

        brushColorView = view.findViewById(R.id.brush_color);
        brushColorView.setOnClickListener(this::onBrushColorClicked);
        bucketToolView = view.findViewById(R.id.pt_bucket);
        bucketToolView.setOnClickListener(this::onBucketClicked);
        selectionToolView = view.findViewById(R.id.pt_selection);
        selectionToolView.setOnClickListener(this::onSelectionClicked);
        eraserToolView = view.findViewById(R.id.pt_eraser);
        eraserToolView.setOnClickListener(this::onEraserClicked);
        pencilToolView = view.findViewById(R.id.pt_pencil);
        pencilToolView.setOnClickListener(this::onPencilClicked);
        crayonToolView = view.findViewById(R.id.pt_crayon);
        crayonToolView.setOnClickListener(this::onCrayonClicked);
        calligraphyToolView = view.findViewById(R.id.pt_calligraphy);
        calligraphyToolView.setOnClickListener(this::onCalligraphyClicked);
        brush0ToolView = view.findViewById(R.id.pt_brush_0);
        brush0ToolView.setOnClickListener(this::onBrush0Clicked);
        brush1ToolView = view.findViewById(R.id.pt_brush_1);
        brush1ToolView.setOnClickListener(this::onBrush1Clicked);
        penToolView = view.findViewById(R.id.pt_pen);
        penToolView.setOnClickListener(this::onPenClicked);
        markerToolView = view.findViewById(R.id.pt_marker);
        markerToolView.setOnClickListener(this::onMarkerClicked);
        brush2ToolView = view.findViewById(R.id.pt_brush_2);
        brush2ToolView.setOnClickListener(this::onBrush2Clicked);
        brush3ToolView = view.findViewById(R.id.pt_brush_3);
        brush3ToolView.setOnClickListener(this::onBrush3Clicked);

        brushSizeSeekBar = view.findViewById(R.id.brush_size_and_tolerance_seekbar);
        brushSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (brushPreview == null || drawingTools == null)
                    return;
                // Progress maps to size by dividing by 100. The null guard covers calls before
                // setUpUi has set up the preview and the engine.
                drawingTools.getBrush().setSize(progress / 100f);
                brushPreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        brushOpacitySeekBar = view.findViewById(R.id.brush_opacity_seekbar);
        brushOpacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (brushPreview == null || drawingTools == null)
                    return;
                // Progress is offset by 10, so progress 0 gives 0.10 opacity and progress 50 gives
                // 0.60. A brush can never be fully transparent.
                drawingTools.getBrush().setOpacity((progress + 10) / 100f);
                brushPreview.invalidate();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        brushPreview = view.findViewById(R.id.brush_size_view);
        // Highlights the pencil to match type 0, which setUpUi sets as the default brush.
        pencilToolView.setBackgroundResource(R.color.brush_selected_background);
        pencilToolView.setSelected(true);

        //        #############################
        //        #   layers bar init         #
        //        #############################
        layersBar = view.findViewById(R.id.layers_bar);
        layersRecyclerView = view.findViewById(R.id.layers_recycler_view);
        LinearLayoutManager llm =
                new LinearLayoutManager(getContext());
        // With a reversed layout the last list item, the topmost layer, is drawn at the top of the
        // bar.
        llm.setReverseLayout(true);
        layersRecyclerView.setLayoutManager(llm);

        //        #############################
        //        #   layer window init       #
        //        #############################
        layerWindow = view.findViewById(R.id.layer_window);
        layerWindow.setOnOutsideChildTouchListener(this::onLayerWindowOutsideTouched);
        layerWindowRoot = view.findViewById(R.id.layer_window_root);

        editButton = view.findViewById(R.id.edit);
        editButton.setOnClickListener(this::onEditLayerClicked);
        mergeButton = view.findViewById(R.id.merge);
        mergeButton.setOnClickListener(this::onMergeClicked);
        clearButton = view.findViewById(R.id.clear);
        clearButton.setOnClickListener(this::onClearClicked);
        deleteButton = view.findViewById(R.id.delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);
        duplicateButton = view.findViewById(R.id.duplicate);
        duplicateButton.setOnClickListener(this::onDuplicateClicked);

        opacitySeekBar = view.findViewById(R.id.opacity_seekbar);
        opacitySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (selectedLayer == null || opacityPercentageText == null)
                    return;
                // Uses the same +10 offset as brush opacity, and shows the result as a whole
                // percentage. For example, progress 40 gives 0.50 and "50".
                selectedLayer.setOpacity((progress + 10) / 100f);
                opacityPercentageText.setText(getString(R.string.percentage, (int) (selectedLayer.getOpacity() * 100)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the slider is dragged, all chrome and the window's other parts are hidden
                // and the window background turns transparent, so the opacity change is visible on
                // the canvas.
                setChromeVisibility(View.INVISIBLE);
                increaseButton.setVisibility(View.INVISIBLE);
                decreaseButton.setVisibility(View.INVISIBLE);
                windowLayerLine.setVisibility(View.INVISIBLE);
                opacityPercentageText.setVisibility(View.INVISIBLE);
                opacityTextView.setVisibility(View.INVISIBLE);
                layerWindowButtonsContainer.setVisibility(View.INVISIBLE);
                layerWindowRoot.setBackgroundResource(R.color.transparent);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                setChromeVisibility(View.VISIBLE);
                increaseButton.setVisibility(View.VISIBLE);
                decreaseButton.setVisibility(View.VISIBLE);
                windowLayerLine.setVisibility(View.VISIBLE);
                opacityPercentageText.setVisibility(View.VISIBLE);
                opacityTextView.setVisibility(View.VISIBLE);
                layerWindowButtonsContainer.setVisibility(View.VISIBLE);
                layerWindowRoot.setBackgroundResource(R.color.white);
            }
        });
        opacityPercentageText = view.findViewById(R.id.opacity_percentage);
        opacityTextView = view.findViewById(R.id.opacity_text_view);
        layerWindowButtonsContainer = view.findViewById(R.id.layer_window_buttons_container);
        windowLayerLine = view.findViewById(R.id.window_layer_line);
        increaseButton = view.findViewById(R.id.increase);
        increaseButton.setOnClickListener(this::onIncreaseClicked);
        decreaseButton = view.findViewById(R.id.decrease);
        decreaseButton.setOnClickListener(this::onDecreaseClicked);

        // Dragging is vertical only and swiping is off. Each drag step moves rows in the adapter
        // alone, and the layer manager is moved once when the drag ends.
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.
                SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                0) {
            // The adapter position where the current drag began, or -1 between drags. It lets
            // clearView commit a whole drag as one move.
            int fromPos = -1;
            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                if (viewHolder == null)
                    return;
                if (fromPos == -1){
                    fromPos = viewHolder.getAdapterPosition();
                    Log.d("DrawingFragment", "Initialize from = " + fromPos);
                    viewHolder.itemView
                            .setBackgroundColor(0xFFE0E0E0);
                }
            }

            @Override
            public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
                // No layer may be dropped onto the colour layer's row, and getMovementFlags makes
                // that row undraggable.
                return !(((LayerViewHolder) target).layer instanceof ColorLayer);
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public boolean onMove(RecyclerView recyclerView,
                    RecyclerView.ViewHolder from,
                    RecyclerView.ViewHolder to) {
                DrawingFragment.this.layersAdapter.moveItem(from.getAdapterPosition(),
                        to.getAdapterPosition());
                return true;
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // clearView also runs when nothing was dragged, and the guard skips it then. For
                // example, a drag from 1 through 2 to 3 moves the adapter rows twice but calls
                // moveLayer(1, 3) only once.
                if (fromPos == -1)
                    return;

                viewHolder.itemView.setBackgroundColor(Color.TRANSPARENT);
                ((LayerViewHolder) viewHolder).updateBackground();
                layerView.moveLayer(fromPos, viewHolder.getAdapterPosition());
                fromPos = -1;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                if (((LayerViewHolder) viewHolder).layer instanceof ColorLayer)
                    return 0;
                else {
                    return super.getMovementFlags(recyclerView, viewHolder);
                }
            }

        });
        itemTouchHelper.attachToRecyclerView(layersRecyclerView);

        return view;
    }

    /*
        ###############################
        #   onCreate helper methods   #
        ###############################
     */
    private void attachLayerListeners() {
        // Gives every layer of the sketch the shared history listener, and each SketchLayer the
        // fill and transform callbacks, so it must run after the sketch's layers exist. Each of
        // the three sketch sources calls it before the layers are shown.
        sketch.getColorLayer().setColorChangeListener(backgroundColorListener);
        List<DrawableItem> layers = sketch.getLayers();
        for (DrawableItem l : layers) {
            l.setHistoryListener(historyListener);
            if (l instanceof SketchLayer) {
                SketchLayer sketchLayer = (SketchLayer) l;
                sketchLayer.setFillModeListener(fillModeCallback);
                sketchLayer.setTransformModeListener(layerTransformCallback);
            }
        }
    }
    /*
        ###############################
        #   onEdit callbacks          #
        ###############################
     */
    private void addImage() {
        // The memory check happens before the source dialog opens. Under low memory only the
        // low-memory dialog appears.
        runIfMemoryAvailable(this::showAddImageDialog);
    }
    /**
     * Shrinks the bitmap's pixels only when a side exceeds the sketch. It then scales the item to
     * fit the visible region, zoomed in or not, and adds it as a user layer, which opens its
     * editor.
     */
    private void addImageLayer(Bitmap bitmap) {
        if (bitmap == null) {
            Toast.makeText(getContext(), R.string.error_while_adding_image, Toast.LENGTH_LONG).show();
            return;
        }
        BitmapItem item = new BitmapItem(sketch.getWidth(), sketch.getHeight());
        float sw = sketch.getWidth();
        float sh = sketch.getHeight();
        float bw = bitmap.getWidth();
        float bh = bitmap.getHeight();
        float scale = 1f;
        // For example, a 2000 x 1000 bitmap on a 1000 x 800 sketch is larger in both sides, so
        // min(0.8, 0.5) = 0.5 gives 1000 x 500 pixels.
        if (bw > sw && bh > sh) {
            //both bitmap dimensions are larger
            scale = Math.min(sh / bh, sw / bw);
        } else if (bw > sw && bh < sh) {
            //bitmap width is larger
            scale = sw / bw;
        } else if (bw < sw && bh > sh) {
            //bitmap height is larger
            scale = sh / bh;
        }
        if (scale != 1) {
            int newWidth = (int) (bw * scale);
            int newHeight = (int) (bh * scale);
            bitmap = BitmapUtil.scaleBitmap(bitmap, newWidth, newHeight);
        }
        item.setBitmap(bitmap);
        float layerWidth, layerHeight, layerX, layerY;

        float bitmapHeight = bitmap.getHeight();
        float bitmapWidth = bitmap.getWidth();
        // A zero container size is only reported. The visible region is still computed from the
        // container's shown size and translation.
        if (layerViewContainer.getScaleFactor() > 1f) {
            if (layerViewContainer.getWidth() == 0 || layerViewContainer.getHeight() == 0)
                FirebaseCrashlytics.getInstance().recordException(
                        new RuntimeException("What is this :( ??? the height of layer view contaienr is 0!!!!"));

            layerWidth = layerViewContainer.getShownWidth();
            layerHeight = layerViewContainer.getShownHeight();
            layerX = -layerViewContainer.getTranslation()[0] / layerViewContainer.getScaleFactor();
            layerY = -layerViewContainer.getTranslation()[1] / layerViewContainer.getScaleFactor();
        } else {
            layerWidth = sketch.getWidth();
            layerHeight = sketch.getHeight();
            layerX = 0;
            layerY = 0;
        }
        // Takes the smaller of the two ratios, so the whole bitmap fits and small images are
        // enlarged. For example, a 1000 x 500 bitmap in a 1000 x 800 region gets min(1.0, 1.6) =
        // 1.0.
        item.setScale(Math.min(layerWidth / bitmapWidth, layerHeight / bitmapHeight) );
        item.fitInto(layerX, layerY, layerWidth, layerHeight);
        item.setHistoryListener(historyListener);
        layerView.addLayer(item, true);

        // Reports to Crashlytics only; the layer has already been added.
        if (bitmap.getWidth() > sw || bitmap.getHeight() > sh)
            FirebaseCrashlytics.getInstance().recordException(new Exception("sw = " + sw +
                    ", sh = " + sh + ", bw = " + bitmap.getWidth() + ", bh = " + bitmap.getHeight()));
        float scaledWidth = bitmap.getWidth() * item.getScale();
        float scaledHeight = bitmap.getHeight() * item.getScale();
        if (scaledHeight > sh || scaledWidth > sw) {
            FirebaseCrashlytics.getInstance().log("scaledWidth = " + scaledWidth);
            FirebaseCrashlytics.getInstance().log("scaledHeight = " + scaledHeight);
            FirebaseCrashlytics.getInstance().log("sketchWidth = " + sw);
            FirebaseCrashlytics.getInstance().log("sketchHeight = " + sh);

            FirebaseCrashlytics.getInstance().recordException(
                    new Exception("Displayed ImageLayer is larger than the sketch"));
        }

    }
    /**
     * Every new drawing layer needs all three listeners. Without the fill and transform callbacks,
     * the bucket and selection tools could not switch this fragment into their modes.
     */
    private void addLayer(boolean userTriggered) {
        SketchLayer newLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        newLayer.setHistoryListener(historyListener);
        newLayer.setFillModeListener(fillModeCallback);
        newLayer.setTransformModeListener(layerTransformCallback);

        layerView.addLayer(newLayer, userTriggered);
    }
    /**
     * Wires the layer like addLayer, but leaves the history step to the caller. addLayerForAction
     * is given the previous action and returns an action for the caller to combine.
     */
    private EditHistory.HistoryAction attachLayerToHistory(SketchLayer newLayer,
                                                            EditHistory.HistoryAction prevAction) {
        newLayer.setHistoryListener(historyListener);
        newLayer.setFillModeListener(fillModeCallback);
        newLayer.setTransformModeListener(layerTransformCallback);

        return layerView.addLayerForAction(newLayer,prevAction, false);
    }
    /**
     * The merged result goes into a fresh, wired SketchLayer. mergeDown combines selectedLayer
     * with the layer below it, so selectedLayer must still be set.
     */
    private void mergeWithLayerBelow() {
        SketchLayer newLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        newLayer.setFillModeListener(fillModeCallback);
        newLayer.setTransformModeListener(layerTransformCallback);
        newLayer.setHistoryListener(historyListener);
        layerView.mergeDown(selectedLayer, newLayer);
    }
    /**
     * Copies selectedLayer, so it must run before the window handler clears that field. A copy
     * that is a SketchLayer is given the fill and transform callbacks again.
     */
    private void duplicateLayer() {
        DrawableItem newLayer = selectedLayer.copy();
        newLayer.setHistoryListener(historyListener);
        if (newLayer instanceof SketchLayer) {
            SketchLayer newSketchLayer = (SketchLayer) newLayer;
            newSketchLayer.setFillModeListener(fillModeCallback);
            newSketchLayer.setTransformModeListener(layerTransformCallback);
        }
        layerView.addLayer(newLayer, false);
    }
    /**
     * Records three things as one undo step: the selection change, the addition of a new sketch
     * layer, and copying the selected layer's content into it. The action goes to history directly
     * rather than through historyListener, so the buttons are updated here.
     */
    private void addLayerWithHistory() {
        CompositeAction compositeAction = new CompositeAction();

        DrawableItem selectedLayer = layerView.getLayers().getSelected();
        EditHistory.HistoryAction toSelectedLayerActions = layerView.createSelectionAction(selectedLayer);
        compositeAction.add(toSelectedLayerActions);

        SketchLayer newLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        toSelectedLayerActions = attachLayerToHistory(newLayer,
                toSelectedLayerActions);
        compositeAction.add(toSelectedLayerActions);
        newLayer.copyFrom(selectedLayer);

        history.addAction(compositeAction);
        setUndoEnabled(true);
        setRedoEnabled(false);
    }

    /**
     * The source choice returns as request 105.
     */
    private void showAddImageDialog() {
        ImageImportDialog dialog = ImageImportDialog.newInstance();

        dialog.setTargetFragment(this, 105);
        dialog.show(getParentFragmentManager(), null);
    }
    private void showAddShapeDialog() {
        ShapePickerDialog dialog = ShapePickerDialog.newInstance();

        dialog.setTargetFragment(this, 104);
        dialog.show(getParentFragmentManager(), null);
    }
    private void showTextDialog() {
        TextDialogFragment dialog = TextDialogFragment.newInstance("");
        dialog.setTargetFragment(this, 100);
        dialog.show(getParentFragmentManager(), "DrawingFragment");
    }
    /**
     * The shape editor's colour button opens a picker that returns as 114, and closing the editor
     * clears the shapeEditor field.
     */
    private void showShapeEditor(View anchor) {
        ShapeLayer shape = (ShapeLayer) currentTool.getLayer();
        shapeEditor = new ShapeEditor(topContainer1, layerViewContainer, Color.parseColor("#121212"), shape,
                this::openShapeColorPicker, this::clearShapeTool);
    }
    /**
     * Shares ShapeEditor with shapes, but its colour picker returns as 113 and a different close
     * callback clears the field.
     */
    private void showTextEditor(View anchor) {
        TextLayer shape = (TextLayer) currentTool.getLayer();
        shapeEditor = new ShapeEditor(topContainer1, layerViewContainer, Color.parseColor("#121212"), shape,
                this::openPickerForColor, this::clearTextEditor);
    }
    /**
     * Id 1 cuts: a snapshot of the layer is taken first, so the cut and the new layer undo
     * together. Other ids copy without a combined history step. The new image layer keeps the
     * source's opacity, mirroring and rotation, at the offset the layer reports.
     */
    private void extractSelectionToImageLayer(int menuItemId, SketchLayer layer) {
        CompositeAction compositeAction;
        int[] layerOffset = new int[2];
        Bitmap b;
        if (menuItemId == 1) {
            compositeAction = new CompositeAction();
            compositeAction.add(layer.createSnapshotAction());
            b = layer.cutSelection(layerOffset);
        } else {
            compositeAction = null;
            b = layer.copySelection(layerOffset);
        }
        // Transform mode ends even when no bitmap was produced, in which case no layer is added.
        layer.exitTransformMode();
        if (b != null) {
            BitmapItem bmItem = new BitmapItem(sketch.getWidth(), sketch.getHeight());
            bmItem.setOpacity(layer.getOpacity());
            bmItem.setMirrorX(layer.isMirrorX());
            bmItem.setMirrorY(layer.isMirrorY());
            bmItem.setRotation(layer.getRotation());

            bmItem.setBitmap(b);
            bmItem.setHistoryListener(historyListener);
            bmItem.setPosition(layerOffset[0], layerOffset[1]);

            if (menuItemId == 1) {
                compositeAction.add(layerView.addLayerForAction(bmItem,null,
                        true));
                history.addAction(compositeAction);
                setUndoEnabled(true);
                setRedoEnabled(false);
            } else {
                layerView.addLayer(bmItem,
                        true);
            }
        }
    }
    /**
     * Clearing the field lets handleBackPress and onColorResult treat the editor as gone.
     */
    private void clearTextEditor(boolean userApply) {
        shapeEditor = null;
    }
    private void clearShapeTool(boolean userApply) {
        shapeEditor = null;
    }
    private void openShapeColorPicker(int selectedColor) {
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(selectedColor,
                false);
        f.setTargetFragment(this, 114);
        f.show(getParentFragmentManager(), null);
    }
    private void openPickerForColor(int selectedColor) {
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(selectedColor,
                false);
        f.setTargetFragment(this, 113);
        f.show(getParentFragmentManager(), null);
    }
    /**
     * Handles the choice from the transform tool. Id 0 exits, id 3 deletes the selection, and
     * other ids extract the selection into an image layer. If memory is low, the mode just exits.
     */
    private void onEditModeSelected(int itemId) {
        setChromeVisibility(View.VISIBLE);
        SketchLayer layer = (SketchLayer) layerView.getLayers().getSelected();
        if (itemId == 0) {
            layer.exitTransformMode();
        } else if (itemId == 3) {
            layer.deleteSelection();
        } else {
            if (!runIfMemoryAvailable(() -> extractSelectionToImageLayer(itemId, layer))) {
                layer.exitTransformMode();
            }
        }
    }
    /**
     * Reached through a SketchLayer's transform callback. The chrome stays hidden until
     * onEditModeSelected restores it.
     */
    private void enterTransformMode() {
        setChromeVisibility(View.INVISIBLE);
        transformTool = new SelectionToolView(topContainer0,
                this::setSelectionInverted, this::onEditModeSelected);
    }
    /**
     * The inverted switch of the selection tool maps to erasing mode on the selected SketchLayer.
     */
    private void setSelectionInverted(boolean value) {
        ((SketchLayer) layerView.getLayers().getSelected()).setErasing(value);
    }
    /**
     * The chosen option returns as request 107.
     */
    private void onMenuClicked(View view) {
        MoreOptionsDialog dialog = MoreOptionsDialog.newInstance();

        dialog.setTargetFragment(this, 107);
        dialog.show(getParentFragmentManager(), null);
    }
    private void onPickPixelClicked(View view) {
        showPixelSelector(drawingTools.getBrush().getColor(), this::onPixelColorPicked);
    }
    /**
     * Pops the last action and lets its owner apply it. The action returned by the owner is what
     * goes on the redo stack, so a later redo can reverse the undo.
     */
    private void onUndoClicked(View view) {
        EditHistory.HistoryAction undoAction =
                history.popUndoAction();
        undoAction = undoAction.getOwner().applyAction(undoAction);
        history.addRedoAction(undoAction);

        setUndoEnabled(!history.isUndoEmpty());
        setRedoEnabled(true);
    }
    /**
     * Mirrors undo. The action returned by the owner goes back on the undo stack, and redo stays
     * enabled only while its stack is not empty.
     */
    private void onRedoClicked(View view) {
        EditHistory.HistoryAction redoAction =
                history.popRedoAction();
        redoAction = redoAction.getOwner().applyAction(redoAction);
        history.addUndoAction(redoAction);
        setRedoEnabled(!history.isRedoEmpty());
        setUndoEnabled(true);
    }
    /**
     * On tablets the button toggles the bottom sheet instead of opening a dialog, as
     * onBottomSheetToggleClicked does.
     */
    private void onBrushColorClicked(View view) {
        if (!isTablet) {
            ColorPickerDialogFragment dialog = ColorPickerDialogFragment.newBrushColorInstance(drawingTools.getBrush().getColor());

            // The chosen colour, or a request to pick from the screen, returns as request 109.
            dialog.setTargetFragment(this, 109);
            dialog.show(getParentFragmentManager(), null);
        } else {
            animateBottomSheet(!isBottomSheetShown());
        }
    }
    /**
     * Tool changes are ignored during a stroke. Type 1000 is the one canCanvas handling treats as
     * fill, and its sliders are disabled by selectBrushTool.
     */
    private void onBucketClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(1000);
        selectBrushTool((ImageView)view);
    }
    private void onSelectionClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        // Type 1001 is the type canBlockTouch checks for the selection tool.
        drawingTools.getBrush().setType(1001);
        selectBrushTool((ImageView)view);
    }
    private void onEraserClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        // Type 100 is the type canBlockTouch refuses with the eraser message when a non-drawing
        // layer is selected.
        drawingTools.getBrush().setType(100);
        selectBrushTool((ImageView)view);
    }
    private void onPencilClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(0);
        selectBrushTool((ImageView)view);
    }
    private void onCrayonClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(1);
        selectBrushTool((ImageView)view);
    }
    private void onCalligraphyClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(2);
        selectBrushTool((ImageView)view);
    }
    private void onBrush0Clicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(3);
        selectBrushTool((ImageView)view);
    }
    private void onBrush1Clicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(4);
        selectBrushTool((ImageView)view);
    }
    private void onPenClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(102);
        selectBrushTool((ImageView)view);
    }
    private void onMarkerClicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(101);
        selectBrushTool((ImageView)view);
    }
    private void onBrush2Clicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(5);
        selectBrushTool((ImageView)view);
    }
    private void onBrush3Clicked(View view) {
        if (drawingTools.isDrawing())
            return;
        drawingTools.getBrush().setType(6);
        selectBrushTool((ImageView)view);
    }
    private void onHideBarsClicked(View view) {
        animateBars(false);
    }
    private void onShowBarsClicked(View view) {
        animateBars(true);
    }
    private void onDoneClicked(View view) {
        finishSketch(true);
    }
    private void onAddLayerClicked(View view) {
        // A new user layer is added only when memory allows. Otherwise the low-memory dialog is
        // shown.
        runIfMemoryAvailable(this::addNewLayer);
    }
    private void addNewLayer() {
        addLayer(true);
    }
    private void onBottomSheetToggleClicked(View view) {
        animateBottomSheet(!isBottomSheetShown());
    }
    private void onToggleLayersClicked(View view) {
        toggleLayersBarVisibility();
    }
    private void onAddImageClicked(View view) {
        addImage();
    }
    private void onAddTextClicked(View view) {
        showTextDialog();
    }
    private void onAddShapeClicked(View view) {
        showAddShapeDialog();
    }

    private void onZoomOutClicked(View view) {
        fitSketchToView();
    }

    /**
     * The window is closed first, because closeLayerWindow notifies selectedLayer and needs it
     * set. The field is cleared only after the removal.
     */
    private void onDeleteClicked(View v) {
        closeLayerWindow();
        layerView.removeLayer(selectedLayer);
        selectedLayer = null;
    }
    private void onDuplicateClicked(View v) {
        closeLayerWindow();
        Runnable duplicateRunnable = this::duplicateLayer;
        // Only image layers are duplicated behind the memory check.
        if (selectedLayer instanceof ImageLayer)
            runIfMemoryAvailable(duplicateRunnable);
        else
            duplicateRunnable.run();

        selectedLayer = null;
    }
    private void onClearClicked(View v) {
        closeLayerWindow();
        selectedLayer.clearLayer();
        selectedLayer = null;
    }
    private void onMergeClicked(View v) {
        closeLayerWindow();
        BaseLayer topLayer = selectedLayer;
        List<DrawableItem> layers = layerView.getLayers().getList();
        // The merge button is shown only for index 2 or higher, so the layer below is at index 1
        // or higher.
        DrawableItem bottomLayer = layers.get(layers.indexOf(topLayer) - 1);
        // The memory check applies only when neither layer is a SketchLayer.
        boolean needsMemoryCheck = !(topLayer instanceof SketchLayer || bottomLayer instanceof SketchLayer);

        Runnable mergeRunnable = this::mergeWithLayerBelow;
        if (needsMemoryCheck)
            runIfMemoryAvailable(mergeRunnable);
        else
            mergeRunnable.run();

        selectedLayer = null;
    }
    /**
     * Logs the edit, then opens the editor that matches the layer's type.
     */
    private void onEditLayerClicked(View v) {
        closeLayerWindow();
        BaseLayer layer = selectedLayer;
        editingAnalytics.logLayerEdited(layer);
        openLayerEditor(layer);
        selectedLayer = null;
    }
    /**
     * The current text pre-fills the dialog, and the result returns as request 110.
     */
    private void onTextEditClicked(View v) {
        TextDialogFragment f = TextDialogFragment.newInstance(((TextLayer) currentTool.getLayer()).getText());
        f.setTargetFragment(this, 110);
        f.show(getParentFragmentManager(), "DrawingFragment");
    }
    /**
     * The current family and style are shown, and the choice returns as request 111.
     */
    private void onFontClicked(View v) {
        TextLayer layer = (TextLayer) currentTool.getLayer();
        FontFamilyDialogFragment f = FontFamilyDialogFragment.newInstance(layer.getFontFamily(),
                layer.getFontStyle());

        f.setTargetFragment(this, 111);
        f.show(getParentFragmentManager(), null);
    }

    /**
     * Applies or discards the fill on the selected layer, then drops the fill tool so back presses
     * no longer reach it.
     */
    private void onFillModeDone(boolean shouldApply) {
        setChromeVisibility(View.VISIBLE);
        ((SketchLayer) layerView.getLayers().getSelected()).exitFillMode(shouldApply);
        fillTool = null;
    }


    /*
        ###############################
        #     canvas touch listener   #
        ###############################
     */
    private void onCanvasTouchStart() {
        // On tablets, the keyboard is hidden and the inline colour panel is collapsed and reset.
        // On phones, one touch collapses an expanded sheet, or otherwise hides the layers bar if
        // it is showing (translation 0).
        if (isTablet) {
            BitmapUtil.hideKeyboard(getContext(), layerViewContainer);
            colorPickerView.collapse();
            colorPickerView.hideInput();
            colorPickerView.clearSelection();
            colorPickerView.updateViews();
        } else {
            if (isBottomSheetShown())
                animateBottomSheet(false);
            else if (layersBar.getTranslationX() == 0)
                toggleLayersBarVisibility();
        }
    }

    //ColorPickerDialogFragment.OnColorResultListener
    @Override
    public void onColorResult(int id, int color) {
        // Ids match the target codes used by the pickers: 101 for the background, 112 for the fill
        // tool, and 113 and 114 for the text and shape editors. Editor ids are ignored while no
        // editor is open.
        if (id == 101) {
            layerView.getLayers().getColorLayer().setColor(color);
        } else if (id == 112) {
            if (fillTool != null) {
                fillTool.setColor(color);
            }
        }

        if (shapeEditor == null)
            return;
        if (id == 113)
            shapeEditor.setColor(color);
        else if (id == 114)
            shapeEditor.setColor(color);
    }

    /**
     * Used by the fill tool's colour button. The result comes back through onColorResult as id
     * 112.
     */
    private void openColorPickerForTool(int selectedColor) {
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(selectedColor,
                false);
        f.setTargetFragment(this, 112);
        f.show(getParentFragmentManager(), null);
    }

    /**
     * Ends the layer's edit, committing it only if approved, and restores the selection saved by
     * openLayerEditor.
     */
    private void onToolResult(boolean approved, DrawableItem resultLayer, Bundle result) {
        setChromeVisibility(View.VISIBLE);
        resultLayer.finishEditing(approved);
        selectLayer(lastSelectedLayer);
        currentTool = null;
    }
    /**
     * Reached through a SketchLayer's fill callback. A wrong selected layer is only reported. The
     * brush's fill target is reset with the current colour before the fill tool is created.
     */
    private void enterFillMode() {
        FirebaseCrashlytics.getInstance().log("onFillModeEnter");

        if (!(layerView.getLayers().getSelected() instanceof SketchLayer))
            FirebaseCrashlytics.getInstance().recordException(new Exception(
                    "Entering FillMode while the selected layer is not a SketchLayer"));
        setChromeVisibility(View.INVISIBLE);
        int color = drawingTools.getBrush().getColor();
        drawingTools.getBrush().setFillTarget(null, color);
        fillTool = new FillOperation(topContainer0,
                layerViewContainer, color, drawingTools,
                this::openColorPickerForTool, this::onFillModeDone);
    }
    /**
     * Saves the selection, selects the layer, makes it visible if hidden and starts its editing.
     * It then picks a panel by type, checking image, sketch, text and shape layers in that order.
     * Any other type is only reported, and currentTool is left unchanged.
     */
    private void openLayerEditor(DrawableItem layer) {
        BaseLayer baseLayer = (BaseLayer) layer;
        lastSelectedLayer = layerView.getLayers().getSelected();
        selectLayer(layer);
        if (!layer.isVisible())
            layerView.toggleVisibility(layer);
        layer.startEditing();
        setChromeVisibility(View.INVISIBLE);
        LayerEditor.ResultListener resultListener = this::onToolResult;
        if (baseLayer instanceof BitmapItem) {
            currentTool = ImageToolPanel.create(baseLayer, topContainer0, resultListener);
        } else if (baseLayer instanceof SketchLayer) {
            currentTool = SketchToolPanel.create(baseLayer, topContainer0, resultListener);
        } else if (baseLayer instanceof TextLayer) {
            currentTool = TextToolPanel.create(baseLayer, topContainer0, resultListener,
                    this::onTextEditClicked, this::onFontClicked, this::showTextEditor);
        } else if (layer instanceof ShapeLayer) {
            currentTool = ShapeToolPanel.create(topContainer0, (ShapeLayer) layer, resultListener,
                    this::showShapeEditor);
        } else {
            FirebaseCrashlytics.getInstance().recordException(new Exception());
        }
    }

    /**
     * Skips the call when nothing changes. Otherwise it also swaps to the matching enabled or
     * disabled icon.
     */
    private void setUndoEnabled(boolean enabled) {
        if (enabled == undoButton.isEnabled())
            return;
        undoButton.setEnabled(enabled);
        if (enabled)
            undoButton.setImageResource(R.drawable.ic_undo);
        else
            undoButton.setImageResource(R.drawable.ic_undo_disabled);
    }
    /**
     * Same rule as setUndoEnabled, for the redo button.
     */
    private void setRedoEnabled(boolean enabled) {
        if (enabled == redoButton.isEnabled())
            return;
        redoButton.setEnabled(enabled);
        if (enabled)
            redoButton.setImageResource(R.drawable.ic_redo);
        else
            redoButton.setImageResource(R.drawable.ic_redo_disabled);
    }
    /*
        ###############################
        #       UI                    #
        ###############################
     */
    private void showPixelSelector(int currentColor, PixelSelectorView.PixelColorListener callback) {
        // Collapses the sheet and hides the layers bar together to free the canvas. The selector
        // then starts at the current colour and passes the pick to the callback.
        AnimatorSet set = new AnimatorSet();
        set.play(createBottomSheetCollapseAnimator()).with(createLayersBarHideAnimator());
        set.addListener(bottomSheetListener);
        set.start();
        pixelSelector.show(callback, currentColor);
    }
    /**
     * A non-zero translation means the bar is off screen, so the toggle shows it. Otherwise it
     * hides the bar.
     */
    private void toggleLayersBarVisibility() {
        animateLayersBar(layersBar.getTranslationX() != 0);
    }
    /**
     * Returns early while the sketch is still loading, and again once the layer view already holds
     * layers, so the defaults are set only once per view. It sets a black pencil of size 0.2,
     * which sets the size slider to 20.
     */
    private void setUpUi() {
        FirebaseCrashlytics.getInstance().log("at the start of setUpUI()");

        if (drawingTools == null)
            return;

        if (layerView.getLayers().getList().size() != 0) {
            //the UI has been initialized
            return;
        }
        FirebaseCrashlytics.getInstance().log("setUpUI: initializing mBrushSizeSeekBar");

        //set default color
        drawingTools.getBrush().setColor(Color.BLACK);
        brushColorView.setBackgroundColor(Color.BLACK);
        //set default brush properties, pencil
        drawingTools.getBrush().setType(0);
        drawingTools.getBrush().setSize(0.2f);
        brushPreview.setDrawingTools(drawingTools.getBrush());

        brushSizeSeekBar.setProgress((int) (drawingTools.getBrush().getSize() * 100));
        brushOpacitySeekBar.setProgress((int) (drawingTools.getBrush().getOpacity() * 100 - 10));

        //initializing the layer view
        layerViewContainer.setSketchSize(sketch.getWidth(), sketch.getHeight());
        layerView.setDrawingFacade(drawingTools);
        layerView.setLayers(sketch.getLayers());

        List<DrawableItem> drawables = layerView.getLayers().getList();
        // The last layer in the list, the topmost one, starts selected in both the manager and the
        // adapter.
        layerView.getLayers().setSelected(drawables.get(drawables.size() - 1));

        layersAdapter = new LayersAdapter(drawables);
        layersAdapter.layers.get(layersAdapter.layers.size() - 1).setSelected(true);
        layersRecyclerView.setAdapter(layersAdapter);

        brushPreview.invalidate();
        FirebaseCrashlytics.getInstance().log("at the end of setUpUI()");
    }

    /*
        ###############################
        #     showing/hiding views    #
        ###############################
     */
    private AnimatorSet.AnimatorListener showBarsListener = new AnimatorListenerAdapter() {
        // The button for bringing the bars back appears only after the hide animation has
        // finished.
        @Override
        public void onAnimationEnd(Animator animation) {
                showBarsButton.setVisibility(View.VISIBLE);
        }
    };
    /**
     * Showing hides the restore button at once, then slides the action bar back and collapses the
     * sheet to its tool bar. Hiding slides the sheet fully away, moves the action bar up by its
     * height and hides the layers bar.
     */
    private void animateBars(boolean show) {
        AnimatorSet set = new AnimatorSet();
        set.addListener(bottomSheetListener);
        if (show) {
            showBarsButton.setVisibility(View.GONE);
            ObjectAnimator actionBarAnimator = ObjectAnimator.ofFloat(actionBar,
                    "TranslationY",
                    0);
            AnimatorSet.Builder builder = set.play(createBottomSheetCollapseAnimator());
            builder.with(actionBarAnimator);
        } else {
            ObjectAnimator bottomSheetAnimator;
            if (isRightToLeft) {
                if (isTablet) {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet,
                            "TranslationX", bottomSheet.getWidth());
                } else {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet, "TranslationY",
                            0);
                }
            } else {
                if (isTablet) {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet,
                            "TranslationX", -bottomSheet.getWidth());
                } else {
                    bottomSheetAnimator = ObjectAnimator.ofFloat(bottomSheet, "TranslationY",
                            0);
                }
            }


            AnimatorSet.Builder builder = set.play(bottomSheetAnimator);
            builder.with(ObjectAnimator.ofFloat(actionBar, "TranslationY",
                    -actionBar.getHeight()))
                    .with(createLayersBarHideAnimator());

            set.addListener(showBarsListener);
        }
        set.start();
    }
    /**
     * Sets the toggle icon from the sheet's final position. Arrows are mirrored in right-to-left
     * tablet layouts, and phones use expand and collapse icons.
     */
    private AnimatorSet.AnimatorListener bottomSheetListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            if (!isBottomSheetShown()) {
                if (isTablet) {
                    if (isRightToLeft)
                        showHideSheetButton.setImageResource(R.drawable.ic_arrow_left);
                    else
                        showHideSheetButton.setImageResource(R.drawable.ic_arrow_right);
                } else
                    showHideSheetButton.setImageResource(R.drawable.ic_expand);
            } else {
                if (isTablet) {
                    if (isRightToLeft)
                        showHideSheetButton.setImageResource(R.drawable.ic_arrow_right);
                    else
                        showHideSheetButton.setImageResource(R.drawable.ic_arrow_left);
                } else
                    showHideSheetButton.setImageResource(R.drawable.ic_collapse);
            }
        }
    };
    /**
     * On phones the sheet collapses before the layers bar slides in, so the two never overlap. On
     * tablets the bar slides in alone.
     */
    private void animateLayersBar(boolean show) {
        AnimatorSet set = new AnimatorSet();
        set.addListener(bottomSheetListener);
        if (show) {
            if (isTablet)
                set.play(createLayersBarShowAnimator());
            else
                set.play(createBottomSheetCollapseAnimator()).
                        before(createLayersBarShowAnimator());
        } else {
            set.play(createLayersBarHideAnimator());
        }
        set.start();
    }
    // leaves only the paint tool bar of the bottom sheet visible
    private ObjectAnimator createBottomSheetCollapseAnimator() {
        // On tablets the sheet is shifted by its width minus the tool bar width. For example, with
        // a 400 px sheet and an 80 px tool bar it moves by 320, negative in left-to-right layouts.
        // On phones it is raised by the tool bar height.
        ObjectAnimator animator;
        if (isTablet) {
            if (isRightToLeft) {
                animator = ObjectAnimator.ofFloat(bottomSheet, "TranslationX",
                        bottomSheet.getWidth() - paintToolBar.getWidth());
            } else {
                animator = ObjectAnimator.ofFloat(bottomSheet, "TranslationX",
                        -(bottomSheet.getWidth() - paintToolBar.getWidth()));
            }
        } else {
            animator = ObjectAnimator.ofFloat(bottomSheet, "TranslationY",
                    -paintToolBar.getHeight());
        }

        return animator;
    }
    private ObjectAnimator createLayersBarShowAnimator() {
            return ObjectAnimator.ofFloat(layersBar, "TranslationX",
                    0);
    }
    /**
     * The bar slides out by its own width: to the right in left-to-right layouts, to the left in
     * right-to-left ones.
     */
    private ObjectAnimator createLayersBarHideAnimator() {
        ObjectAnimator animator;
            if (isRightToLeft) {
                animator = ObjectAnimator.ofFloat(layersBar, "TranslationX",
                        -layersBar.getWidth());
            } else {
                animator = ObjectAnimator.ofFloat(layersBar, "TranslationX",
                        layersBar.getWidth());
            }

        return animator;
    }
    /**
     * Expanded is translation 0 on tablets, and on phones a negative translation equal to the
     * sheet's full height.
     */
    private ObjectAnimator createBottomSheetExpandAnimator() {
        ObjectAnimator animator;
        if (isTablet) {
            animator = ObjectAnimator.ofFloat(bottomSheet, "TranslationX",
                    0);
        } else {
            animator = ObjectAnimator.ofFloat(bottomSheet, "TranslationY",
                    -bottomSheet.getHeight());
        }

        return animator;
    }
    /**
     * Uses exact equality with the expanded translation, so a sheet partway through an animation
     * counts as not shown.
     */
    private boolean isBottomSheetShown() {
        if (isTablet)
            return bottomSheet.getTranslationX() == 0;
        else
            return bottomSheet.getTranslationY() == -bottomSheet.getHeight();
    }
    /*
        ###############################
        #     pick color dialog       #
        ###############################
     */
    private void openLayerColorPicker() {
        // Saves the selection, selects the colour layer and starts its editing before showing the
        // picker. Case 101 of onActivityResult must then finish that editing.
        ColorPickerDialogFragment f = ColorPickerDialogFragment.newInstance(
                layerView.getLayers().getColorLayer().getColor(), true);
        f.setTargetFragment(this, 101);
        lastSelectedLayer = layerView.getLayers().getSelected();
        selectLayer(layerView.getLayers().getColorLayer());
        layerView.getLayers().getColorLayer().startEditing();
        f.show(getParentFragmentManager(), null);
    }
    private void applyPickedColor(ColorLayer layer, int selectedColor) {
        layer.setColor(selectedColor);
        layer.finishEditing(true);
        selectLayer(lastSelectedLayer);
    }
    /*
        ###############################
        #     editing operations      #
        ###############################
     */
    private void finishSketch(boolean shouldSave) {
        // Saving copies the adapter's layer order into the sketch first. Discarding removes only
        // this sketch's temporary files, so an already saved sketch stays as it was.
        DrawingAnalytics.logSketchFinished(layersAdapter.layers, shouldSave);

        // RESULT_OK on the activity tells its caller that a sketch was saved. The activity is
        // finished in both branches.
        if (shouldSave) {
            sketch.setLayers(layersAdapter.layers);
            FileTasksThread.getInstance(getContext())
                    .saveSketch(sketch);
            getActivity().setResult(Activity.RESULT_OK);
        } else {
            FileTasksThread.getInstance(getContext())
                    .removeTempFiles(sketch.getId());
        }
        Activity a = getActivity();
        if (a != null)
            a.finish();
    }
    /**
     * Returns whether the operation ran. Under low memory it shows the low-memory dialog as
     * request 115 and skips the operation.
     */
    private boolean runIfMemoryAvailable(Runnable operation) {
        if (isMemoryLow()) {
            LowMemoryDialog dialog = LowMemoryDialog.newInstance();

            dialog.setTargetFragment(this, 115);
            dialog.show(getParentFragmentManager(), null);
            return false;
        } else {
            operation.run();
            return true;
        }
    }
    /**
     * Called by LowMemoryDialog through LayerSource. The chosen layers are merged into one new,
     * fully wired SketchLayer.
     */
    @Override
    public void mergeLayers(List<DrawableItem> selection) {
        SketchLayer mergeLayer = new SketchLayer(sketch.getWidth(), sketch.getHeight());
        mergeLayer.setFillModeListener(fillModeCallback);
        mergeLayer.setTransformModeListener(layerTransformCallback);
        mergeLayer.setHistoryListener(historyListener);

        layerView.mergeLayers(selection, mergeLayer);
    }
    /*
        ###############################
        #   layer manipulation        #
        ###############################
     */
    private void selectLayer(DrawableItem layer) {
        // Clears the flag on every selected adapter item, marks the given layer in both the
        // adapter and the manager, and rebinds only the rows that changed.
        Log.d("DrawingFragment", "setLayerSelected()");
        for (DrawableItem a : layersAdapter.layers) {
            if (a.isSelected()) {
                a.setSelected(false);
                layersAdapter.notifyItemChanged(layersAdapter.layers.indexOf(a));
            }
        }

        layer.setSelected(true);
        layerView.getLayers().setSelected(
                layer);

        layersAdapter.notifyItemChanged(layersAdapter.layers.indexOf(layer));
    }

    /**
     * Hides the window and notifies the layer it was opened for.
     */
    private void closeLayerWindow() {
        layerWindow.setVisibility(View.GONE);
        selectedLayer.onWindowClosed();
    }
    private void onLayerWindowOutsideTouched() {
        closeLayerWindow();
        selectedLayer = null;
    }
    @Override
    public boolean isMemoryLow() {
        Runtime runtime = Runtime.getRuntime();
        long usedMemInBytes    = runtime.totalMemory() - runtime.freeMemory();
        long maxHeapSizeInBytes = (long) (runtime.maxMemory() * 0.65);
        usedMemInBytes -= history.getMemorySize();
        return usedMemInBytes > maxHeapSizeInBytes && sketch.getMemorySize() > maxHeapSizeInBytes;
    }

    @Override
    public void onResume() {
        super.onResume();
        FirebaseCrashlytics.getInstance().log("at the start of onResume()");
        Log.d("DrawingFragment", "onResume()");

        RateUsTracker.startTracking(this);
        editingAnalytics = new EditingAnalytics();
        setUpUi();
        if (isTablet) {
            colorPickerView.refreshColors();
            colorPickerView.updateViews();
        }
        FirebaseCrashlytics.getInstance().log("at the end of onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();
        FirebaseCrashlytics.getInstance().log("onPause()");
        RateUsTracker.stopTracking(getContext(), this);
        editingAnalytics.send();
        editingAnalytics = null;
        if (layersAdapter != null && sketch != null)
            sketch.setLayers(layersAdapter.layers);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("key", true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("DrawingFragment", "onDestroy");
        FirebaseCrashlytics.getInstance().log("onDestroy()");

        if (drawingTools != null) {
            drawingTools.release();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        FirebaseCrashlytics.getInstance().log("onStop()");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if ((grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) &&
                !shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ConfirmDialog dialog = ConfirmDialog.newInstance(
                    getString(R.string.message_for_storage_read_permissions),
                    null, null);

            dialog.setTargetFragment(this, 108);
            dialog.show(getParentFragmentManager(), null);
        }
    }

    @Override
    public Project getProject() {
        return sketch;
    }

    /**
     * A timestamp prefix plus the random part added by createTempFile gives a unique name, in the
     * app's own pictures directory.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        return File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)      /* directory */
        );
    }

    /**
     * Asks for any openable image content. The chosen image returns as request 102.
     */
    private void openImagePicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        startActivityForResult(intent, 102);
    }

    /**
     * Each press moves the slider one step, which the slider listener turns into a 1% change of
     * layer opacity.
     */
    private void onIncreaseClicked(View view) {
        opacitySeekBar.incrementProgressBy(1);
    }

    private void onDecreaseClicked(View view) {
        opacitySeekBar.incrementProgressBy(-1);
    }

    private void onSketchLoaded(Project sketch) {
        // A null sketch, or a fragment no longer added, closes the activity.
        if (sketch == null || !isAdded()) {
            FirebaseCrashlytics.getInstance().recordException(new Exception());
            Activity a = getActivity();
            if (a != null)
                a.finish();
            return;
        }
        // Replaces the sketch, creates the engine at its size, wires its layers and fills the
        // views. Failing to dismiss the wait dialog is only reported.
        this.sketch = sketch;
        //Initialize drawing tools
        drawingTools = new DrawingEngine(getContext(), this.sketch.getWidth(), this.sketch.getHeight());
        attachLayerListeners();
        setUpUi();

        try {
            ((DialogFragment) getParentFragmentManager().findFragmentByTag("please_wit_dialog")).dismiss();
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * The selection and bucket tools disable the size and opacity sliders. Pressing the tool that
     * is already selected toggles the sheet. Every tool is then reset, the chosen one is
     * highlighted, and the sliders are synced from the brush.
     */
    private void selectBrushTool(ImageView view) {
        boolean enable = (view != selectionToolView) && (view != bucketToolView);

        brushSizeSeekBar.setEnabled(enable);
        brushOpacitySeekBar.setEnabled(enable);

        if (view.isSelected()) {
            //if the brush tool is already selected, hide/show the bottom sheet.
            animateBottomSheet(!isBottomSheetShown());
        }
        bucketToolView.setBackgroundResource(R.color.brush_unselected_background);
        bucketToolView.setSelected(false);
        selectionToolView.setBackgroundResource(R.color.brush_unselected_background);
        selectionToolView.setSelected(false);
        eraserToolView.setBackgroundResource(R.color.brush_unselected_background);
        eraserToolView.setSelected(false);
        pencilToolView.setBackgroundResource(R.color.brush_unselected_background);
        pencilToolView.setSelected(false);
        crayonToolView.setBackgroundResource(R.color.brush_unselected_background);
        crayonToolView.setSelected(false);
        penToolView.setBackgroundResource(R.color.brush_unselected_background);
        penToolView.setSelected(false);
        markerToolView.setBackgroundResource(R.color.brush_unselected_background);
        markerToolView.setSelected(false);
        calligraphyToolView.setBackgroundResource(R.color.brush_unselected_background);
        calligraphyToolView.setSelected(false);
        brush0ToolView.setBackgroundResource(R.color.brush_unselected_background);
        brush0ToolView.setSelected(false);
        brush1ToolView.setBackgroundResource(R.color.brush_unselected_background);
        brush1ToolView.setSelected(false);
        brush2ToolView.setBackgroundResource(R.color.brush_unselected_background);
        brush2ToolView.setSelected(false);
        brush3ToolView.setBackgroundResource(R.color.brush_unselected_background);
        brush3ToolView.setSelected(false);

        view.setBackgroundResource(R.color.brush_selected_background);
        view.setSelected(true);

        if (view != bucketToolView && view != selectionToolView) {
            // Reverses the slider mappings. For example, size 0.2 gives progress 20 and opacity
            // 1.0 gives progress 90.
            brushSizeSeekBar.setProgress((int) (drawingTools.getBrush().getSize() * 100));
            brushOpacitySeekBar.setProgress((int) (drawingTools.getBrush().getOpacity() * 100 - 10));
        }

        brushPreview.invalidate();
    }

    /**
     * Ignored until the engine exists. Otherwise it updates the swatch, the brush and the preview
     * together.
     */
    private void setBrushColor(int selectedColor) {
        if (drawingTools == null)
            return;
        brushColorView.setBackgroundColor(selectedColor);
        drawingTools.getBrush().setColor(selectedColor);
        brushPreview.invalidate();
    }

    /**
     * Setting the top byte makes the colour fully opaque. For example, 0x00336699 becomes
     * 0xFF336699.
     */
    private void onPixelColorPicked(int color) {
        color = color | 0xFF000000;
        setBrushColor(color);
        colorPickerView.updateViews();
    }

    private void setPixelColor(int pickedColor) {
        int color = pickedColor | 0xFF000000;
        setBrushColor(color);
    }

    /**
     * Computes the factor that fits the sketch in the container. For example, a 2000 x 1000 sketch
     * in a 1000 x 1600 container is wider only, giving 0.5. If already at that factor the view
     * returns to scale 1, otherwise it zooms to the factor.
     */
    private void fitSketchToView() {
        float layerWidth, layerHeight;
        layerWidth = layerViewContainer.getWidth();
        layerHeight = layerViewContainer.getHeight();

        float sw = sketch.getWidth();
        float sh = sketch.getHeight();

        float factor;
        if (sw > layerWidth && sh > layerHeight) {
            factor = Math.min(layerHeight / sh, layerWidth / sw);
        } else if (sw > layerWidth && sh < layerHeight) {
            factor = layerWidth / sw;
        } else if (sw < layerWidth && sh > layerHeight) {
            factor = layerHeight / sh;
        } else {
            factor = Math.min(layerWidth / sw, layerHeight/ sh);
        }

        // toggles between the fitting scale and the original scale
        if (layerViewContainer.isZoomedTo(factor))
            layerViewContainer.zoomTo(1);
        else
            layerViewContainer.zoomTo(factor);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (bottomSheetLayoutPending) {
            animateBottomSheet(true);
            bottomSheetLayoutPending = false;
        }
    }

    /**
     * On phones, expanding first hides the layers bar and only then expands the sheet. On tablets
     * it expands directly. Collapsing always leaves the tool bar visible.
     */
    private void animateBottomSheet(boolean expand) {
        AnimatorSet set = new AnimatorSet();
        if (expand) {
            if (isTablet) {
                set.play(createBottomSheetExpandAnimator());
            } else {
                set.play(createBottomSheetExpandAnimator()).
                        after(createLayersBarHideAnimator());
            }
        } else {
            set.play(createBottomSheetCollapseAnimator());
        }
        set.addListener(bottomSheetListener);
        set.start();
    }

    /**
     * Hides or shows the layers bar, action bar and bottom sheet together while a tool panel owns
     * the screen.
     */
    private void setChromeVisibility(int visibility) {
        layersBar.setVisibility(visibility);
        actionBar.setVisibility(visibility);
        bottomSheet.setVisibility(visibility);
    }

    /**
     * onCreate checks the dimensions first, then the URI, so non-null dimensions win. Passing
     * neither makes it load the sketch with this id.
     */
    public static Fragment newInstance(Parcelable uri, long sketchId,
                                       int[] sketchDimension) {
        Fragment fragment = new DrawingFragment();
        Bundle args = new Bundle();
        args.putParcelable("image_uri", uri);
        args.putLong("sketch_id", sketchId);
        args.putIntArray("sketch_dimension", sketchDimension);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Backs the layers bar. moveItem removes and reinserts, so moving [A, B, C, D] from 1 to 3
     * gives [A, C, D, B].
     */
    private class LayersAdapter extends RecyclerView.Adapter {
        private List<DrawableItem> layers;

        LayersAdapter(List<DrawableItem> layers) {
            this.layers = layers;
        }

        @Override
        public int getItemCount() {
            return layers.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            LayerViewHolder viewHolder = (LayerViewHolder) holder;
            viewHolder.bind(layers.get(position));
        }

        @Override
        public LayerViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The thumbnail keeps the sketch's aspect ratio. For example, a 96 px width for a 1000
            // x 500 sketch gives a height of 48 px.
            int imageWidth = getResources().
                    getDimensionPixelSize(R.dimen.layers_item_image);

            double factor = (double) imageWidth / sketch.getWidth();
            int imageHeight = (int) (sketch.getHeight() * factor);
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(imageWidth,
                    imageHeight);

            View view = LayoutInflater.from(getContext()).inflate(R.layout.layer_item,
                    viewGroup, false);
            view.findViewById(R.id.layer_thumbnail).setLayoutParams(imageParams);

            return new LayerViewHolder(view);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder viewHolder) {
            super.onViewRecycled(viewHolder);
            ((LayerViewHolder) viewHolder).bind(null);
        }

        void moveItem(int from, int to) {
            Log.d("DrawingFragment", "Move layer in layer manager from " + from + " to " + to);

            DrawableItem removedLayer = layers.remove(from);
            layers.add(to, removedLayer);

            layersAdapter.notifyItemMoved(from, to);
        }
    }

    /**
     * One row of the layers bar. Its thumbnail selects the layer or opens its window, and its
     * buttons toggle visibility or open the layer window.
     */
    private class LayerViewHolder extends RecyclerView.ViewHolder  {
        private LayerItemView thumbnail;
        private ImageButton visibilityButton;
        private ImageButton windowButton;
        private LinearLayout itemContainer;
        private DrawableItem layer;

        private LayerViewHolder(View view) {
            super(view);
            itemContainer = (LinearLayout) view;

            thumbnail = view.findViewById(R.id.layer_thumbnail);
            thumbnail.setOnClickListener(this::onThumbnailClicked);

            visibilityButton = view.findViewById(R.id.visibility);
            visibilityButton.setOnClickListener(this::onVisibilityClicked);
            windowButton = view.findViewById(R.id.window);
            windowButton.setOnClickListener(this::onWindowClicked);
        }

        private void bind(DrawableItem layer) {
            this.layer = layer;
            thumbnail.setLayer(layer);
            if (layer == null)
                return;

            updateBackground();

            // The colour layer's row hides and disables its window and visibility buttons, so that
            // layer is reached only through its thumbnail.
            if (layer instanceof ColorLayer) {
                windowButton.setEnabled(false);
                visibilityButton.setEnabled(false);

                windowButton.setVisibility(View.INVISIBLE);
                visibilityButton.setVisibility(View.INVISIBLE);
            } else {
                if (this.layer.isVisible()) {
                    visibilityButton.setImageResource(R.drawable.ic_visible);
                } else {
                    visibilityButton.setImageResource(R.drawable.ic_hidden);
                }
                windowButton.setEnabled(true);
                visibilityButton.setEnabled(true);

                windowButton.setVisibility(View.VISIBLE);
                visibilityButton.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The colour layer's thumbnail opens the background picker. For other layers, a tap on the
         * selected one opens its window and any other tap selects it.
         */
        private void onThumbnailClicked(View view) {
            if (layer instanceof ColorLayer) {
                if (editingAnalytics != null)
                    editingAnalytics.logLayerEdited(layer);
                openLayerColorPicker();
            } else {
                if (layer.isSelected()) {
                    onWindowClicked(view);
                } else {
                    selectLayer(layer);
                }
            }
        }

        private void onVisibilityClicked(View view) {
            layerView.toggleVisibility(layer);
        }

        /**
         * The edit button is hidden for an empty SketchLayer, and clear is shown only for a
         * non-empty one. Merge appears only from index 2 up. The slider uses the same -10 offset,
         * so opacity 0.5 shows progress 40.
         */
        private void onWindowClicked(View view) {
            selectedLayer = (BaseLayer) layer;
            selectedLayer.onWindowOpened();

            editButton.setVisibility(layer instanceof SketchLayer &&
                    ((SketchLayer) layer).isEmpty() ? View.GONE : View.VISIBLE);
            clearButton.setVisibility(layer instanceof SketchLayer &&
                    !((SketchLayer) layer).isEmpty() ? View.VISIBLE : View.GONE);
            mergeButton.setVisibility(layersAdapter.layers.indexOf(layer) >= 2 ? View.VISIBLE : View.GONE);

            opacitySeekBar.setProgress((int)(this.layer.getOpacity() * 100 - 10));
            opacityPercentageText.setText(getString(R.string.percentage, (int)(layer.getOpacity() * 100)));

            layerWindow.setAnchorView(view);
            layerWindow.setVisibility(View.VISIBLE);
        }

        /**
         * Selected rows get a grey background and the rest are transparent. clearView calls this
         * to undo the drag highlight.
         */
        private void updateBackground() {
            if (layer.isSelected()) {
                itemContainer.setBackgroundResource(R.color.gray100);
            } else {
                itemContainer.setBackgroundResource(R.color.transparent);
            }
        }
    }
}
