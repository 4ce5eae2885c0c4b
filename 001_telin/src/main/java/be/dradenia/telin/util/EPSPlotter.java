package be.dradenia.telin.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Iterator;

import net.sf.epsgraphics.ColorMode;
import net.sf.epsgraphics.EpsGraphics;

/**
 * A simple EPS plotter for Gnuplot-like functionality.
 */
public class EPSPlotter {

    /**
     * Symbol codes understood by drawSymbol. Any other value draws nothing.
     */
    public static final int BOX = 1;
    public static final int CIRCLE = 2;
    public static final int TRIANGLE = 3;
    public static final int CROSS = 4;
    private boolean showLegend = true;
    /**
     * Shows at most one decimal: 0.5 becomes "0.5", 1.0 becomes "1".
     */
    private DecimalFormat graphFormat = new DecimalFormat("0.#");
    private String xLabel;
    private String yLabel;

    /**
     * This method plots a graph as EPS file with y values in the range 0 to 1.
     *
     * @param data
     *            A Map<String, Double[]> containing label and y-values. The key
     *            of the map is used as label of the drawn line for the values of
     *            the value Double[].
     * @param file
     *            The EPS plot will be saved to this file.
     * @throws IOException
     */
    public void drawEps(HashMap<String, Double[]> data, File file) throws IOException {
        // only a limited number of data sets (4) is supported
        if (data.size() > 4) {
            // Only four colors and four symbols exist, so a fifth curve would index past those
            // arrays. No file is written in this case.
            System.out.println("Maximum 4 curves allowed...");
            return;
        }

        // all sizes in pt.
        int x0 = 50; // x offset of the graph's origin
        int y0 = 50; // y margin below the graph
        int axes = 500;     // length of the axes, used for x and y axis
        int tick = 6;
        int legend = 150; // size of the legend box
        int legendX = 100; // begin x of the legend
        int legendY = 350; // begin y of the legend

        // build decimal format
        DecimalFormatSymbols dfs = graphFormat.getDecimalFormatSymbols();
        // This forces '.' as the separator regardless of the default locale. It also changes a
        // format passed in through setGraphFormat.
        dfs.setDecimalSeparator('.');
        graphFormat.setDecimalFormatSymbols(dfs);

        FileOutputStream stream = new FileOutputStream(file.getAbsolutePath());
        try {

        EpsGraphics graphics;
        // Widens the bounding box only if the legend reaches past the plot. With these constants,
        // 250 is not greater than 550, so the box is 550 x 550 pt.
        if (showLegend && legendX + legend > axes + x0) {
            graphics = new EpsGraphics("TEST", stream, 0, 0, legendX + legend, axes + y0, ColorMode.COLOR_RGB);
        } else {
            graphics = new EpsGraphics("TEST", stream, 0, 0, axes + x0, axes + y0, ColorMode.COLOR_RGB);
        }
        graphics.setColor(Color.black);

        graphics.setStroke(new BasicStroke(1f));

        // draw basic graph
        graphics.drawLine(x0, axes, x0 + axes, axes);
        graphics.drawLine(x0, axes, x0, 0);

        // draw x and y tags
        for (int i = 0; i < 11; i++) {
            String tagX = graphFormat.format(i / 10.0);
            String tagY = graphFormat.format(1 - (i / 10.0));

            graphics.drawLine(x0 + i * axes / 10, axes - tick / 2, x0 + i * axes / 10, axes + tick / 2); //(x1, y1, x2, y2)
            graphics.drawString(tagX, x0 + i * axes / 10 - 5, axes + tick / 2 + 20);

            graphics.drawLine(x0 - tick / 2, i * axes / 10, x0 + tick / 2, i * axes / 10); //(x1, y1, x2, y2)
            graphics.drawString(tagY, x0 - 30, i * axes / 10 + 5);
        }

        // label the axes

        // x-axis label
        Font font = new Font("Arial", Font.PLAIN, 18);
        graphics.setFont(font);
        // Centred near x = 275 and y = 540, below the tick labels. Both xLabel and yLabel must be
        // set before drawing, since drawString and createGlyphVector need a non-null string.
        graphics.drawString(xLabel, (axes + x0) / 2, axes + 4 * y0 / 5);

        // y-axis label, drawn as rotated glyphs
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
        FontRenderContext frc = graphics.getFontRenderContext();
        graphics.translate(2 , axes / 2 - 20);
        font = new Font("Arial", Font.PLAIN, 18);

        // Glyph outlines are filled as shapes, so only this font applies, not the one set on
        // graphics. Rotating each outline by π/2 about the translated origin turns its offset
        // along the baseline into a downward offset, so the text runs vertically.
        GlyphVector gv = font.createGlyphVector(frc, yLabel);
        for (int i = 0; i < gv.getNumGlyphs(); i++) {
            gv.getGlyphPosition(i);
            double theta = Math.PI / 2f;
            AffineTransform at = AffineTransform.getRotateInstance(theta);
            Shape glyph = gv.getGlyphOutline(i);
            Shape transformedGlyph = at.createTransformedShape(glyph);
            graphics.fill(transformedGlyph);
        }
        graphics.translate(-2, -axes / 2 + 20);

        Iterator<String> iterator = data.keySet().iterator();
        Color[] colors = new Color[4];
        colors[0] = new Color(0, 0, 145); //dark blue
        colors[1] = new Color(188, 14, 88); //magenta
        colors[2] = new Color(64, 128, 98); //green
        colors[3] = new Color(0, 0, 0); //black
        int[] symbols = new int[4];
        symbols[0] = EPSPlotter.CROSS;
        symbols[1] = EPSPlotter.BOX;
        symbols[2] = EPSPlotter.TRIANGLE;
        symbols[3] = EPSPlotter.CIRCLE;
        int counter = 0;


        int space = 70;

        while (iterator.hasNext()) {
            String label = iterator.next();
            Double[] curve = data.get(label);
            // Colors and symbols follow the map's iteration order. HashMap order is unspecified,
            // so which curve gets which style depends on the keys.
            graphics.setColor(colors[counter]);

            // draw curve
            int length = curve.length;
            for (int i = 0; i < length; i++) {
                // Value i sits at tick (i + 1) / 10, so ten values fill the axis and any extra
                // ones run past it. Value 0.25 maps to y = 375. A null element fails when it is
                // unboxed.
                int x = x0 + (i + 1) * (axes / 10);
                int y = (int) ((1 - curve[i]) * axes);

                drawSymbol(graphics, symbols[counter], x, y);

                if (i + 1 < length) {
                    graphics.drawLine(x, y, x0 + ((i + 2) * (axes / 10)),
                            (int) ((1 - curve[i + 1]) * axes)); //(x1, y1, x2, y2)
                }
            }


            // draw legend
            if (showLegend) {
                graphics.drawLine(legendX, legendY + counter * space, legendX + 30, legendY + counter * space);
                drawSymbol(graphics, symbols[counter], legendX + 15, legendY + counter * space);

                // The label text is drawn in black. The next curve sets its own color again.
                graphics.setColor(Color.BLACK);
                graphics.drawString(label, legendX + 40, legendY + counter * space);
            }

            counter++;

            if (showLegend) {
                int boxwidth = 150;
                // Redrawn on every iteration with the same bounds, in black, 70 pt high per curve.
                graphics.drawRect(legendX - 10, legendY - 30, boxwidth, space * data.size());
            }
        }

        // Pending EPS output must be written before the stream is closed.
        graphics.flush();
        } finally {
            stream.close();
        }
    }

    /**
     * Draws the indicated symbol at (x,y) with a default size in the given graphics context.
     *
     * @param g
     * @param symbol
     * @param x
     * @param y
     */
    private void drawSymbol(EpsGraphics g, int symbol, int x, int y) {
        // Symbols are centred on (x, y) inside a 10 pt box.
        int size = 10;

        switch (symbol) {
            case EPSPlotter.BOX:
                g.drawRect(x - size / 2, y - size / 2, size, size);
                break;
            case EPSPlotter.CIRCLE:
                g.drawOval(x - size / 2, y - size / 2, size, size);
                break;
            case EPSPlotter.TRIANGLE: {
                // This is the height of an equilateral triangle with side 10 (≈ 8.66). The apex
                // sits 2h/3 above y and the base h/3 below, which puts the centroid at (x, y).
                double h = Math.sqrt(3f) * size / 2f;
                g.drawLine(x, (int) (y - 2f * h / 3), x + size / 2, (int) (y + h / 3));
                g.drawLine(x, (int) (y - 2f * h / 3), x - size / 2, (int) (y + h / 3));
                g.drawLine(x + size / 2, (int) (y + h / 3), x - size / 2, (int) (y + h / 3));
                break;
            }
            case EPSPlotter.CROSS:
                g.drawLine(x - size / 2, y + size / 2, x + size / 2, y - size / 2); //(x1, y1, x2, y2)
                g.drawLine(x - size / 2, y - size / 2, x + size / 2, y + size / 2); //(x1, y1, x2, y2)
                break;
        }
    }

    public DecimalFormat getGraphFormat() {
        return graphFormat;
    }

    public void setGraphFormat(DecimalFormat graphFormat) {
        this.graphFormat = graphFormat;
    }

    public String getxLabel() {
        return xLabel;
    }

    public void setxLabel(String xLabel) {
        this.xLabel = xLabel;
    }

    public String getyLabel() {
        return yLabel;
    }

    public void setyLabel(String yLabel) {
        this.yLabel = yLabel;
    }

    public boolean isShowLegend() {
        return showLegend;
    }

    public void setShowLegend(boolean showLegend) {
        this.showLegend = showLegend;
    }
}
