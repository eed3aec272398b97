/*
 * Converts a Project's layer list to and from an XML document whose root "sketch" element carries
 * the canvas width and height and holds one child element per layer. writeSketch walks the layers
 * in order and picks a writer by runtime type. readSketch pulls child elements in order and picks
 * a parser by tag name, so stacking order survives a round trip. Readers and writers share
 * attribute helpers in the same chain, stroke then color and gradient then transform, so attribute
 * names must match on both sides. Bitmap-backed layers store only a file name, and their pixels
 * are loaded through the FileManager.
 */
package app.storage;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.util.Xml;

import app.dialogs.ColorGradient;
import app.dialogs.Project;
import app.shape.CurveLayer;
import app.shape.ResizableShape;
import app.shape.ShapeLayer;

import com.dalnono.dalrotec.BaseLayer;
import com.dalnono.dalrotec.BitmapItem;
import com.dalnono.dalrotec.BitmapUtil;
import com.dalnono.dalrotec.BrushLayer;
import com.dalnono.dalrotec.ColorLayer;
import com.dalnono.dalrotec.DrawableItem;
import com.dalnono.dalrotec.SketchLayer;
import com.dalnono.dalrotec.TextLayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SketchXmlCodec {

    /**
     * Used only to load a layer's bitmap by the stored file name while reading.
     */
    private FileManager controller;

    SketchXmlCodec(FileManager controller) {
        this.controller = controller;
    }

    /**
     * Restores every attribute a stroked shape shares, because parseColorAndGradient goes on to
     * read the transform. An absent attribute leaves the layer's default. Boolean.parseBoolean
     * yields false for anything but "true" in any case, and a malformed float throws
     * NumberFormatException out of readSketch.
     */
    private void readStroke(XmlPullParser parser, ShapeLayer shapeLayer) {
        String p = parser.getAttributeValue("", "stroke");
        if (p != null) shapeLayer.setStroke(Boolean.parseBoolean(p));

        p = parser.getAttributeValue("", "stroke_scale");
        if (p != null) shapeLayer.setStrokeScale(Float.parseFloat(p));

        parseColorAndGradient(parser, shapeLayer);
    }

    /**
     * Reads only the color, matching writeBackground, which writes no transform, so a background
     * keeps its constructor defaults for position, scale and the rest.
     */
    private DrawableItem parseBackground(Project project, XmlPullParser parser) {
        ColorLayer colorLayer = new ColorLayer(project.getWidth(), project.getHeight());

        String c = parser.getAttributeValue("", "color");
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse. The color
        // is written by BitmapUtil.colorToString, so the two must agree on format.
        if (c != null) colorLayer.setColor(Color.parseColor(c));

        return colorLayer;
    }

    /**
     * The layer is built at project size, so readSketch must set the project size before any layer
     * is parsed.
     */
    private DrawableItem parseShapeLayer(Project project, XmlPullParser parser) {
        ResizableShape shapeLayer = new ResizableShape(project.getWidth(), project.getHeight());

        String p = parser.getAttributeValue("", "shape_type");
        if (p != null) shapeLayer.setShapeType(Integer.parseInt(p));

        String width = parser.getAttributeValue("", "width");
        String height = parser.getAttributeValue("", "height");
        // Size is applied only when both attributes are present; a single dimension is ignored.
        if (height != null && width != null) {
            shapeLayer.setSize(Float.parseFloat(width), Float.parseFloat(height));
        }

        readStroke(parser, shapeLayer);
        return shapeLayer;
    }

    /**
     * Brush text is decoded by ColorGradient.parse, the counterpart of ColorGradient.serialize
     * used in writeColorAndGradient.
     */
    private void parseColorAndGradient(XmlPullParser parser, BrushLayer brushLayer) {
        String brushAttr = parser.getAttributeValue("", "color_and_gradient");
        // Logs the raw attribute, or the text "null" when it is absent.
        Log.d("XmlParser", String.valueOf(brushAttr));
        if (brushAttr != null) brushLayer.setBrush(ColorGradient.parse(brushAttr));

        parseLayerTransform(parser, brushLayer);
    }

    private DrawableItem parseCurveLayer(Project project, XmlPullParser parser) throws Exception {
        CurveLayer curveLayer = new CurveLayer(project.getWidth(), project.getHeight());

        String p = parser.getAttributeValue("", "curve_type");
        // An absent curve_type falls back to LINE, so such an element reads exactly two points.
        int curveType = p != null ? Integer.parseInt(p) : CurveLayer.LINE;
        curveLayer.setCurveType(curveType);

        // the number of points depends on the curve type
        float[][] points;
        switch (curveType) {
            case CurveLayer.LINE -> points = new float[2][];
            case CurveLayer.QUADRATIC -> points = new float[3][];
            case CurveLayer.CUBIC -> points = new float[4][];
            default -> throw new Exception("undefined curve type");
        }

        String x0 = parser.getAttributeValue("", "x_0");
        String y0 = parser.getAttributeValue("", "y_0");
        // A point is filled only when both its coordinates exist; otherwise its slot stays null
        // and goes to setPoints that way.
        if (x0 != null && y0 != null) {
            points[0] = new float[]{Float.parseFloat(x0), Float.parseFloat(y0)};
        }

        String x1 = parser.getAttributeValue("", "x_1");
        String y1 = parser.getAttributeValue("", "y_1");
        if (x1 != null && y1 != null) {
            points[1] = new float[]{Float.parseFloat(x1), Float.parseFloat(y1)};
        }

        // Extra points are read only for types that use them, mirroring writeCurveLayer. A
        // QUADRATIC element with x_3 and y_3 would still yield three points.
        if (curveType == CurveLayer.QUADRATIC || curveType == CurveLayer.CUBIC) {
            String x2 = parser.getAttributeValue("", "x_2");
            String y2 = parser.getAttributeValue("", "y_2");
            if (x2 != null && y2 != null) {
                points[2] = new float[]{Float.parseFloat(x2), Float.parseFloat(y2)};
            }
        }

        if (curveType == CurveLayer.CUBIC) {
            String x3 = parser.getAttributeValue("", "x_3");
            String y3 = parser.getAttributeValue("", "y_3");
            if (x3 != null && y3 != null) {
                points[3] = new float[]{Float.parseFloat(x3), Float.parseFloat(y3)};
            }
        }

        // Stroke, color and transform are read after the points, but attribute lookup does not
        // depend on order, so this order is free.
        curveLayer.setPoints(points);
        readStroke(parser, curveLayer);

        return curveLayer;
    }

    private DrawableItem parseImageLayer(Project project, XmlPullParser parser, boolean temp) throws Exception {
        BitmapItem bitmapItem = new BitmapItem(project.getWidth(), project.getHeight());

        String bitmapFileName = parser.getAttributeValue("", "bitmap_file_name");
        // The temp flag is passed through unchanged, letting the controller choose where the file
        // is looked up. A null bitmap fails the whole read instead of leaving an empty layer.
        Bitmap bitmap = controller.loadLayerBitmap(project, bitmapFileName, temp);
        if (bitmap == null) throw new Exception("ImageLayer bitmap seems to be not exist");
        bitmapItem.setBitmap(bitmap);

        parseLayerTransform(parser, bitmapItem);

        return bitmapItem;
    }

    private DrawableItem parseSketchLayer(Project project, XmlPullParser parser, boolean temp) throws Exception {
        SketchLayer sketchLayer = new SketchLayer(project.getWidth(), project.getHeight());

        String bitmapFileName = parser.getAttributeValue("", "bitmap_file_name");
        // Same loading and null check as parseImageLayer, but the bitmap goes into a SketchLayer.
        Bitmap bitmap = controller.loadLayerBitmap(project, bitmapFileName, temp);
        if (bitmap == null) throw new Exception("ImageLayer bitmap seems to be not exist");
        sketchLayer.setBitmap(bitmap);


        parseLayerTransform(parser, sketchLayer);

        return sketchLayer;
    }

    private DrawableItem parseTextLayer(Project project, XmlPullParser parser) {
        TextLayer textLayer = new TextLayer(project.getWidth(), project.getHeight());

        String s = parser.getAttributeValue("", "text");
        if (s != null) textLayer.setText(s);

        s = parser.getAttributeValue("", "font_family");
        if (s != null) textLayer.setFontFamily(s);

        s = parser.getAttributeValue("", "font_style");
        // Font style is stored as an integer string, as written by writeTextLayer.
        if (s != null) textLayer.setFontStyle(Integer.parseInt(s));

        // Also reads the transform, because parseColorAndGradient ends with parseLayerTransform.
        parseColorAndGradient(parser, textLayer);

        return textLayer;
    }

    private void parseLayerTransform(XmlPullParser parser, BaseLayer baseLayer) {
        String p = parser.getAttributeValue("", "x");
        String p2 = parser.getAttributeValue("", "y");
        // Position is set only when both x and y are present. writeLayerTransform writes each one
        // only when it is non-null, so a layer with a single stored coordinate keeps its default
        // position.
        if (p != null && p2 != null) {
            baseLayer.setPosition(Float.parseFloat(p), Float.parseFloat(p2));
        }

        p = parser.getAttributeValue("", "scale");
        if (p != null) baseLayer.setScale(Float.parseFloat(p));

        p = parser.getAttributeValue("", "rotation");
        if (p != null) baseLayer.setRotation(Float.parseFloat(p));

        p = parser.getAttributeValue("", "opacity");
        if (p != null) baseLayer.setOpacity(Float.parseFloat(p));

        p = parser.getAttributeValue("", "hue");
        // Hue through temperature are parsed as integers and visibility and flips as booleans, so
        // values written with another number format would throw here.
        if (p != null) baseLayer.setHue(Integer.parseInt(p));

        p = parser.getAttributeValue("", "saturation");
        if (p != null) baseLayer.setSaturation(Integer.parseInt(p));

        p = parser.getAttributeValue("", "brightness");
        if (p != null) baseLayer.setBrightness(Integer.parseInt(p));

        p = parser.getAttributeValue("", "contrast");
        if (p != null) baseLayer.setContrast(Integer.parseInt(p));

        p = parser.getAttributeValue("", "temperature");
        if (p != null) baseLayer.setTemperature(Integer.parseInt(p));

        p = parser.getAttributeValue("", "visibility");
        if (p != null) baseLayer.setVisible(Boolean.parseBoolean(p));

        p = parser.getAttributeValue("", "horizontally_flipped");
        if (p != null) baseLayer.setMirrorX(Boolean.parseBoolean(p));

        p = parser.getAttributeValue("", "vertically_flipped");
        if (p != null) baseLayer.setMirrorY(Boolean.parseBoolean(p));
    }

    /**
     * Writes attributes in the same chain readStroke reads them: stroke, then color and gradient,
     * then transform.
     */
    private void writeStroke(XmlSerializer serializer, ShapeLayer shape) throws IOException {
        serializer.attribute("", "stroke", Boolean.toString(shape.isStroke()));
        serializer.attribute("", "stroke_scale", Float.toString(shape.getStrokeScale()));
        writeColorAndGradient(serializer, shape);
    }

    private void writeBackground(XmlSerializer serializer, ColorLayer colorLayer)
            throws IOException {
        // Each layer writer opens and closes its own element and adds attributes right after
        // startTag, because XmlSerializer only accepts attributes before any content of the open
        // element.
        serializer.startTag("", "background");
        serializer.attribute("", "color", BitmapUtil.colorToString(colorLayer.getColor()));
        serializer.endTag("", "background");
    }

    private void writeShapeLayer(XmlSerializer serializer, ResizableShape shapeLayer) throws IOException {
        serializer.startTag("", "basic_shape_layer");

        // The shared attributes come before shape_type, width and height. All must still precede
        // endTag.
        writeStroke(serializer, shapeLayer);

        serializer.attribute("", "shape_type", shapeLayer.getShapeType() + "");
        serializer.attribute("", "width", shapeLayer.getShapeWidth() + "");
        serializer.attribute("", "height", shapeLayer.getShapeHeight() + "");

        serializer.endTag("", "basic_shape_layer");
    }

    private void writeColorAndGradient(XmlSerializer serializer, BrushLayer brushLayer) throws IOException {
        // The brush is packed into a single attribute string.
        String brush = ColorGradient.serialize(brushLayer.getBrush());
        serializer.attribute("", "color_and_gradient", brush);

        writeLayerTransform(serializer, brushLayer);
    }

    private void writeCurveLayer(XmlSerializer serializer, CurveLayer curveLayer) throws IOException {
        serializer.startTag("", "curve_layer");

        writeStroke(serializer, curveLayer);

        // Curve type decides how many points are written: 2 for LINE, 3 for QUADRATIC, 4 for
        // CUBIC. These counts must match parseCurveLayer's array sizes.
        int curveType = curveLayer.getCurveType();
        serializer.attribute("", "curve_type", curveType + "");

        // Each point is indexed as [x, y], and every point written must be non-null.
        serializer.attribute("", "x_0", curveLayer.getPoints()[0][0] + "");
        serializer.attribute("", "y_0", curveLayer.getPoints()[0][1] + "");

        serializer.attribute("", "x_1", curveLayer.getPoints()[1][0] + "");
        serializer.attribute("", "y_1", curveLayer.getPoints()[1][1] + "");

        if (curveType == CurveLayer.QUADRATIC || curveType == CurveLayer.CUBIC) {
            serializer.attribute("", "x_2", curveLayer.getPoints()[2][0] + "");
            serializer.attribute("", "y_2", curveLayer.getPoints()[2][1] + "");
        }

        if (curveType == CurveLayer.CUBIC) {
            serializer.attribute("", "x_3", curveLayer.getPoints()[3][0] + "");
            serializer.attribute("", "y_3", curveLayer.getPoints()[3][1] + "");
        }

        serializer.endTag("", "curve_layer");
    }

    private void writeImageLayer(XmlSerializer serializer, BitmapItem bitmapItem) throws IOException {
        serializer.startTag("", "image_layer");

        writeLayerTransform(serializer, bitmapItem);

        // The layer name is stored as the bitmap file name that parseImageLayer later hands to
        // loadLayerBitmap.
        serializer.attribute("", "bitmap_file_name", bitmapItem.getName());

        serializer.endTag("", "image_layer");
    }

    private void writeSketchLayer(XmlSerializer serializer, SketchLayer sketchLayer) throws IOException {
        serializer.startTag("", "sketch_layer");

        writeLayerTransform(serializer, sketchLayer);

        // Same pairing as image layers: the name written here is the file the reader loads for the
        // sketch bitmap.
        serializer.attribute("", "bitmap_file_name", sketchLayer.getName());

        serializer.endTag("", "sketch_layer");
    }

    private void writeTextLayer(XmlSerializer serializer, TextLayer textLayer) throws IOException {
        serializer.startTag("", "text_layer");

        // Color, gradient and transform go first, then the text attributes, all inside the open
        // text_layer tag.
        writeColorAndGradient(serializer, textLayer);

        serializer.attribute("", "text", textLayer.getText());
        serializer.attribute("", "font_family", textLayer.getFontFamily());
        serializer.attribute("", "font_style", textLayer.getFontStyle() + "");

        serializer.endTag("", "text_layer");
    }

    private void writeLayerTransform(XmlSerializer serializer, BaseLayer layer) throws IOException {
        // Position getters return objects, and a null coordinate is omitted instead of written as
        // "null", which Float.parseFloat would reject.
        if (layer.getPositionX() != null) {
            serializer.attribute("", "x", layer.getPositionX() + "");
        }
        if (layer.getPositionY() != null) {
            serializer.attribute("", "y", layer.getPositionY() + "");
        }

        serializer.attribute("", "scale", layer.getScale() + "");
        serializer.attribute("", "opacity", layer.getOpacity() + "");
        serializer.attribute("", "rotation", layer.getRotation() + "");

        serializer.attribute("", "hue", layer.getHue() + "");
        serializer.attribute("", "saturation", layer.getSaturation() + "");
        serializer.attribute("", "brightness", layer.getBrightness() + "");
        serializer.attribute("", "contrast", layer.getContrast() + "");
        serializer.attribute("", "temperature", layer.getTemperature() + "");

        serializer.attribute("", "visibility", layer.isVisible() + "");

        serializer.attribute("", "horizontally_flipped", layer.isMirrorX() + "");
        serializer.attribute("", "vertically_flipped", layer.isMirrorY() + "");
    }

    /**
     * Fills the project from the XML stream: size first, then a new layer list that replaces the
     * old one only after every element parses. On any exception, setLayers is never reached and
     * the old layers remain, though the size may already have changed.
     */
    void readSketch(Project project, InputStream sketchInputStream, boolean temp) throws Exception {
        List<DrawableItem> list = new ArrayList<>();
        XmlPullParser parser = Xml.newPullParser();
        // A null encoding lets the parser detect the encoding from the stream.
        parser.setInput(sketchInputStream, null);
        // Moves past the start of the document so require can check the root element.
        parser.next();

        // The root must be a "sketch" start tag with an empty namespace, or require throws.
        parser.require(XmlPullParser.START_TAG, "", "sketch");

        String width = parser.getAttributeValue("", "width");
        String height = parser.getAttributeValue("", "height");
        if (width != null && height != null) {
            project.setSize(Integer.parseInt(width), Integer.parseInt(height));
        }

        // Each layer branch consumes its own end tag, so the first END_TAG seen here is the
        // closing sketch tag. Text and whitespace events between layers are skipped by the
        // continue.
        while (true) {
            int tag = parser.next();
            if (tag == XmlPullParser.END_TAG) {
                break;
            } else if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            // A tag name outside these cases is left unconsumed, so its own end tag is the next
            // END_TAG and ends the loop.
            switch (parser.getName()) {
                case "background" -> {
                    parser.require(XmlPullParser.START_TAG, "", "background");
                    list.add(parseBackground(project, parser));
                    // A single next() must land on the end tag, so layer elements must be empty:
                    // any child or whitespace inside makes require throw. writeSketch produces
                    // such elements, since its writers emit attributes only.
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, "", "background");
                }
                case "basic_shape_layer" -> {
                    parser.require(XmlPullParser.START_TAG, "", "basic_shape_layer");
                    list.add(parseShapeLayer(project, parser));
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, "", "basic_shape_layer");
                }
                case "image_layer" -> {
                    parser.require(XmlPullParser.START_TAG, "", "image_layer");
                    list.add(parseImageLayer(project, parser, temp));
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, "", "image_layer");
                }
                case "sketch_layer" -> {
                    parser.require(XmlPullParser.START_TAG, "", "sketch_layer");
                    list.add(parseSketchLayer(project, parser, temp));
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, "", "sketch_layer");
                }
                case "curve_layer" -> {
                    parser.require(XmlPullParser.START_TAG, "", "curve_layer");
                    list.add(parseCurveLayer(project, parser));
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, "", "curve_layer");
                }
                case "text_layer" -> {
                    parser.require(XmlPullParser.START_TAG, "", "text_layer");
                    list.add(parseTextLayer(project, parser));
                    parser.next();
                    parser.require(XmlPullParser.END_TAG, "", "text_layer");
                }
            }
        }

        // Layers are set only after the stream is closed, so a read that throws never replaces the
        // project's layers.
        sketchInputStream.close();
        project.setLayers(list);
    }

    /**
     * The first matching instanceof wins, so a class extending another tested class must come
     * before it. A layer matching no branch is skipped silently and lost on the next read.
     */
    void writeSketch(Project project, FileOutputStream sketchOutputStream) throws IOException {
        List<DrawableItem> layers = project.getLayers();
        XmlSerializer xmlSerializer = Xml.newSerializer();
        // A null encoding leaves the choice to the serializer.
        xmlSerializer.setOutput(sketchOutputStream, null);

        xmlSerializer.startTag("", "sketch");

        // Width and height are written before any layer because readSketch sizes the project from
        // them before building layers.
        xmlSerializer.attribute("", "width", project.getWidth() + "");
        xmlSerializer.attribute("", "height", project.getHeight() + "");

        for (DrawableItem layer : layers) {
            if (layer instanceof ColorLayer) {
                writeBackground(xmlSerializer, (ColorLayer) layer);
            } else if (layer instanceof SketchLayer) {
                writeSketchLayer(xmlSerializer, (SketchLayer) layer);
            } else if (layer instanceof TextLayer) {
                writeTextLayer(xmlSerializer, (TextLayer) layer);
            } else if (layer instanceof BitmapItem) {
                writeImageLayer(xmlSerializer, (BitmapItem) layer);
            } else if (layer instanceof ResizableShape) {
                writeShapeLayer(xmlSerializer, (ResizableShape) layer);
            } else if (layer instanceof CurveLayer) {
                writeCurveLayer(xmlSerializer, (CurveLayer) layer);
            }
        }

        xmlSerializer.endTag("", "sketch");
        // Closes any tags left open and flushes pending output before the stream is closed.
        xmlSerializer.endDocument();
        sketchOutputStream.close();
    }
}
