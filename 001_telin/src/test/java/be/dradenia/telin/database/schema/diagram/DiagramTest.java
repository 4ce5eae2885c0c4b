/*
 * Builds an in-memory schema of seven tables, five joined by references and two loose, lays it out
 * with ModelGenerator and paints it into an image, checking that every table is placed once and
 * that the painted area fits. It then adds a third neighbour to a hub table to split the model,
 * and separately writes two curves as EPS and checks its header and colours.
 */
package be.dradenia.telin.database.schema.diagram;

import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Schema;
import be.dradenia.telin.database.schema.Signature;
import be.dradenia.telin.util.EPSPlotter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A schema laid out in lines and painted as a diagram, and a plot written as EPS.
 */
public class DiagramTest {

    /**
     * Builds a table whose key column is typed bigint and marked is_key_attribute, plus varchar
     * columns; getPrimaryKey then yields that key, which reference relies on.
     */
    private static Signature table(Schema schema, String name, String key, String... columns) {
        Signature signature = new Signature();
        signature.setName(name);
        signature.setAttributeProperty(key, "datatype", "bigint");
        signature.setAttributeProperty(key, "is_key_attribute", true);
        for (String column : columns) {
            signature.setAttributeProperty(column, "datatype", "varchar");
        }
        schema.addSignature(signature);
        return signature;
    }

    private static void reference(Signature from, String column, Signature to) {
        Reference reference = new Reference(to);
        // Each helper table has one key column, so the first element of the key set is the whole
        // key.
        reference.put(column, to.getPrimaryKey().iterator().next());
        from.getReferences().add(reference);
        // The referencing column is typed bigint to match the key it points to.
        from.setAttributeProperty(column, "datatype", "bigint");
    }

    @Test
    public void modelGeneratorLaysOutAndDiagramPaintsEveryTable() throws Exception {
        Schema schema = new Schema("diagram");
        Signature unit = table(schema, "org_unit", "org_unit_id", "name", "main_website");
        Signature person = table(schema, "person", "person_id", "name", "surname");
        Signature concept = table(schema, "taxonomy_concept", "taxonomy_concept_id", "concept");
        // person_org_unit and org_unit_taxonomy_concept link person, org_unit and
        // taxonomy_concept; notes and tags get no references.
        Signature works = table(schema, "person_org_unit", "person_org_unit_id");
        reference(works, "person_id", person);
        reference(works, "org_unit_id", unit);
        Signature about = table(schema, "org_unit_taxonomy_concept", "id", "frequency");
        reference(about, "org_unit_id", unit);
        reference(about, "taxonomy_concept_id", concept);
        table(schema, "notes", "note_id", "text");
        table(schema, "tags", "tag_id", "tag");

        LineModel model = new ModelGenerator().generate(schema);
        List<Signature> placed = new ArrayList<>();
        for (Line line : model) {
            for (Buffer buffer : line) {
                placed.addAll(buffer);
            }
        }
        // Equal sizes together with containsAll mean each of the seven tables is placed exactly
        // once.
        assertEquals(schema.size(), placed.size());
        assertTrue(placed.containsAll(schema.values()));
        // The connected tables share the first line; the two loose tables go to the last line.
        assertEquals(5, model.get(0).stream().mapToInt(Buffer::size).sum());

        SchemaLineDiagram diagram = new SchemaLineDiagram();
        diagram.setLineModel(model);
        // The image is larger than the model bounds asserted below, so getSubimage can crop to the
        // model's width and height.
        BufferedImage image = new BufferedImage(3000, 2000, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        diagram.paintGraphics(graphics);
        graphics.dispose();
        int width = model.getModelWidth();
        int height = model.getModelHeight();
        assertTrue(width > 500 && width < 3000 && height > 200 && height < 2000, width + "x" + height);
        BufferedImage picture = image.getSubimage(0, 0, width, height);
        int dark = 0;
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                // & 0xff keeps the blue channel; values under 100 count as dark.
                dark += (picture.getRGB(x, y) & 0xff) < 100 ? 1 : 0;
            }
        }
        assertTrue(dark > 1000, "dark pixels: " + dark);

        // With a third neighbour the hub org_unit gets a model of its own; the references that the
        // remainder strips stay in the schema.
        reference(table(schema, "org_unit_address", "address_id", "street"), "org_unit_id", unit);
        ModelGenerator hubs = new ModelGenerator();
        // With the threshold at 2, org_unit's three neighbours are enough for generateModels to
        // return more than one model.
        hubs.setNeighbourThreshold(2);
        assertTrue(hubs.generateModels(schema).size() > 1);
        assertEquals(2, works.getReferences().size());
    }

    @Test
    public void epsPlotterWritesCurves(@TempDir Path folder) throws Exception {
        EPSPlotter plotter = new EPSPlotter();
        plotter.setxLabel("threshold");
        plotter.setyLabel("F-measure");
        HashMap<String, Double[]> curves = new HashMap<>();
        curves.put("precision", new Double[] {1.0, 0.9, 0.8, 0.6});
        curves.put("recall", new Double[] {0.2, 0.5, 0.7, 0.9});
        File file = folder.resolve("plot.eps").toFile();
        plotter.drawEps(curves, file);
        String eps = Files.readString(file.toPath());
        // The file must open with the EPS 3.0 header; the first 40 characters are shown when it
        // does not.
        assertTrue(eps.startsWith("%!PS-Adobe-3.0 EPSF-3.0"), eps.substring(0, 40));
        // The bounding box is 550 by 550 points from the origin.
        assertTrue(eps.contains("%%BoundingBox: 0 0 550 550"));
        // Text is drawn as outlines; each curve has its own colour (dark blue and magenta).
        assertTrue(eps.contains("0.0 0.0 0.5686275 setrgbcolor") && eps.contains("0.7372549 0.05490196 0.34509805 setrgbcolor"));
    }
}
