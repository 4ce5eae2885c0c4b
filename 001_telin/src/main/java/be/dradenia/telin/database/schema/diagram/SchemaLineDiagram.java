package be.dradenia.telin.database.schema.diagram;

import be.dradenia.telin.database.schema.Key;
import be.dradenia.telin.database.schema.Reference;
import be.dradenia.telin.database.schema.Signature;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.font.TextAttribute;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.NONE)
@XmlType (name = "SchemaLineDiagram")
@XmlRootElement (name = "SchemaLineDiagram")
public class SchemaLineDiagram {
	// Character measures
	protected float basicThickness = 1.25f; // Pixels
	// Fixed per-character estimates used for all size calculations; the fonts themselves are not
	// measured.
	protected int charWidth = 10; // Pixels
	protected int charHeight = 10; // Pixels

	// Block parameters
	protected int headerHeight = 25; // Pixels
	@XmlAttribute
	protected int leftSpace = 10; // Pixels, free space for text
	@XmlAttribute
	protected int rightSpace = 10; // Pixels, free space for text
	protected int footerHeight = 10; // Pixels
	protected int betweenTextLines = 12; // Pixels

	// Distances between blocks and chapters
	@XmlAttribute
	protected int horSpace = 100; // Pixels, between buffers
	@XmlAttribute
	protected int verSpace = 50; // Pixels, between lines

	// Reference parameters
	protected int ovalSize = 5; // Pixels
	protected int arrowHeadSize = 13; // Pixels
	// Derived once from arrowHeadSize: 2 * 13 + 5 = 31, room for two arrowheads one behind the
	// other plus a 5 pixel gap.
	protected int arrowBlockOffset = (2 * arrowHeadSize) + 5; // Pixels (space between arrow blocks by 2)
	@XmlAttribute
	protected int betweenLines = 10; // Pixels, space between lines for referencing block

	// Special options
	@XmlAttribute
	protected boolean grayScale = false;
	@XmlAttribute
	protected boolean showDatatypes = true;
	@XmlAttribute
	protected boolean showRowCount = true;
	@XmlAttribute
	protected String signaturePrefix = "";

	// Internal variables
	protected int refsBelowLine; // When drawing references, these are below each chapter

	// Fonts
	Font headerFont = new Font("Arial", Font.BOLD, 14);
	Font attribFont = new Font("Arial", Font.PLAIN, 14);
	Font keyFont = new Font("Arial", Font.BOLD, 14);

	// Reference directions
	public static final int LEFT_TO_RIGHT = 1; // The reference goes left to right
	// Directions are bit flags and are tested with &.
	public static final int RIGHT_TO_LEFT = 2; // The reference goes right to left
	public static final int LOWER_TO_UPPER = 4; // The reference goes lower to upper
	public static final int UPPER_TO_LOWER = 8; // The reference goes upper to lower

	// Reference types
	public static final int DIRECT = 1; // Direct reference
	public static final int INDIRECT = 2; // Indirect reference (one of the signatures is on another line)
	public static final int WITHIN_BUFFER = 4; // Reference within one buffer

	// Signatures
	protected Map<Signature, SignatureInfo> infoMap;
	// Must be set before paintGraphics; layout and painting read and grow its sizes.
	protected LineModel lineModel;

	/**
	 * Used for calculations with coordinates and general drawing
	 * 
	 * @param g The Graphics2D variable
	 */
	public void paintGraphics(Graphics2D g) {
		// Initialize the signature information
		initializeInfoMap();

		// Fill the background
		g.setColor(Color.WHITE);
		// initializeInfoMap must run first: it fills infoMap and sets the model size used here.
		g.fillRect(0, 0, lineModel.getModelWidth(), lineModel.getModelHeight());

		// Line color for drawing
		g.setColor(Color.black);
		g.setStroke(new BasicStroke(basicThickness));

		// Use underlined text for the key attributes
		Map<TextAttribute, Object> fontAttributes = new HashMap<TextAttribute, Object>();
		fontAttributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
		// Derived anew on each paint, adding underline to the key font.
		keyFont = keyFont.deriveFont(fontAttributes);
		int lineOffset = 0;
		// Draw blocks
		for (int i = 0; i < lineModel.size(); i++) {
			Line line = lineModel.get(i);
			// One slot per buffer on this line, starting at zero for each line. leftCounters
			// counts lanes in front of a buffer, rightCounters lanes after it.
			int[] leftCounters = new int[line.size()];
			int[] rightCounters = new int[line.size()];

			// Initialize the counters and parallel block lines
			Arrays.fill(leftCounters, 0);
			Arrays.fill(rightCounters, 0);

			// Draw signatures
			for (int j = 0; j < line.size(); j++) {
				Buffer blockBuffer = line.get(j);
				for (int k = 0; k < blockBuffer.size(); k++) {
					Signature signature = blockBuffer.get(k);
					drawBlock(g, signature);
				}
			}

			// Draw references on top of the drawn signatures
			g.setColor(Color.black);
			// Lane counter for indirect routes below this line. It starts at 1 so the first lane
			// sits betweenLines below the blocks, and each indirect reference takes the next lane.
			refsBelowLine = 1;
			for (int j = 0; j < line.size(); j++) {
				Buffer leftBlockBuffer = line.get(j); // Source buffer

				// Draw references within buffer
				for (int k = 0; k < leftBlockBuffer.size(); k++) {
					// Buffer order is 1:1
					Signature upperSignature = leftBlockBuffer.get(k);
					// Each pair in the buffer is visited once; drawWithinBufferReferences handles
					// both directions of the pair.
					for (int l = k + 1; l < leftBlockBuffer.size(); l++) {
						Signature lowerSignature = leftBlockBuffer.get(l);
						// Within-buffer routes use slot j of rightCounters, the same slot that
						// indirect routes leaving buffer j use. Both kinds of reference therefore
						// get separate lanes to the right of this buffer.
						drawWithinBufferReferences(g, upperSignature, lowerSignature, rightCounters, j);
					}
				}

				for (int m = j + 1; m < line.size(); m++) {
					Buffer rightBlockBuffer = line.get(m); // Target buffer

					for (int k = 0; k < leftBlockBuffer.size(); k++) {
						Signature leftSignature = leftBlockBuffer.get(k);
						for (int l = 0; l < rightBlockBuffer.size(); l++) {
							Signature rightSignature = rightBlockBuffer.get(l);
							// Neighbouring buffers are joined by a straight line; buffers further
							// apart are routed under the line.
							if (m - j == 1)
								drawDirectReferences(g, leftSignature, rightSignature);
							else
								drawIndirectReferences(g, leftSignature, rightSignature, line.getLineHeight(),
										lineOffset, leftCounters, rightCounters, j, m);
						}
					}
				}
			}

			// Reset the stroke
			g.setStroke(new BasicStroke(basicThickness));
			// refsBelowLine is one more than the number of indirect references drawn on this line.
			// If their lanes need more room than verSpace, the line and the model grow by that
			// amount and every later line moves down. Example: 6 indirect references give 7 * 10 =
			// 70 > 50, so the line grows by 70 pixels.
			if (refsBelowLine * betweenLines > verSpace) {
				line.setLineHeight(line.getLineHeight() + (refsBelowLine * betweenLines));
				lineModel.setModelHeight(lineModel.getModelHeight() + (refsBelowLine * betweenLines));

				// Shift all the signatures on lower lines: the horizontal position does not change
				for (int j = i + 1; j < lineModel.size(); j++) {
					Line updateLine = lineModel.get(j);

					for (int k = 0; k < updateLine.size(); k++) {
						Buffer buffer = updateLine.get(k);
						for (int l = 0; l < buffer.size(); l++) {
							Signature signature = buffer.get(l);
							// Only the vertical position of lower signatures changes; the
							// horizontal layout is kept.
							infoMap.get(signature).topLeftY += (refsBelowLine * betweenLines);
						}
					}
				}
			}

			// Adds the possibly enlarged height, so lineOffset stays the top of the next line when
			// its lanes are placed.
			lineOffset += line.getLineHeight();
		}
	}

	private void initializeInfoMap() {
		// All signatures of the model
		List<Signature> signatures = new ArrayList<Signature>();

		// Signatures on all lines
		for (Line line : lineModel) {
			for (Buffer buffer : line)
				// Buffers
				signatures.addAll(buffer);
		}

		infoMap = new HashMap<Signature, SignatureInfo>();

		// Loop over all signatures
		for (int i = 0; i < signatures.size(); i++) {
			Signature signature = signatures.get(i);

			// All information is stored together with the corresponding signature
			SignatureInfo info = new SignatureInfo();
			Set<String> names = signature.getAttributeNames();

			// Calculating the height depends on the number of attributes within a block
			info.height = headerHeight + names.size() * (charHeight + betweenTextLines) + footerHeight;

			// The width is fixed and depends on the longest attribute string within a block
			// Maximum number of characters
			int maxChars = signature.getName().replace(signaturePrefix.toUpperCase(), "").length();

			// If the rowcount is shown reserve space for " (" + rows + ")" characters
			maxChars += showRowCount ? (" (" + signature.getRowCount() + ")").length() : 0;

			// Longest attribute length
			for (String name : names) {
				// The 3 extra characters match the " (" and ")" drawn around the datatype. With
				// showDatatypes on, every attribute needs a non-null "datatype" property.
				maxChars = showDatatypes ? Math.max(maxChars,
						name.length() + 3 + signature.getAttributeProperty(name, "datatype").toString().length()) : Math
						.max(maxChars, name.length());
			}
			// Calculate the signature width
			info.width = leftSpace + (maxChars * charWidth) + rightSpace;

			// Set up the list so first primary keys are shown then foreign keys and then other attributes
			List<String> listOfAttributes = new ArrayList<String>();
			listOfAttributes.addAll(names);

			// Contains the list of all foreign keys
			final Set<String> refAttributes = signature.getReferencingAttributes();
			final Key key = signature.getPrimaryKey();

			// Sort the list accordingly
			Collections.sort(listOfAttributes, new Comparator<String>() {
				@Override
				public int compare(String o1, String o2) {
					// Keys first
					if (key != null) {
						if (key.contains(o1) && !key.contains(o2))
							return -1;
						if (!key.contains(o1) && key.contains(o2))
							return 1;
					}

					// Followed by references
					if (refAttributes.contains(o1) && !refAttributes.contains(o2))
						return -1;
					if (!refAttributes.contains(o1) && refAttributes.contains(o2))
						return 1;

					// Followed by normal attributes, ordered by name ignoring case
					return o1.toLowerCase().compareTo(o2.toLowerCase());
				}
			});
			info.attributesOrdered = listOfAttributes;

			// Put signature info in the map
			infoMap.put(signature, info);
		}

		for (int i = 0; i < lineModel.size(); i++) {
			Line line = lineModel.get(i);

			// Initialize information
			int lineHeight = 0;
			// The left margin of each line is verSpace.
			int lineWidth = verSpace;

			// Loop over all blocks on that line
			for (int j = 0; j < line.size(); j++) {
				Buffer blockBuffer = line.get(j);
				int bufferHeight = 0;

				// Fixed width for each buffer
				int bufferWidth = 0;

				for (int k = 0; k < blockBuffer.size(); k++) {
					SignatureInfo sInfo = infoMap.get(blockBuffer.get(k));

					// Drawing information
					sInfo.topLeftX = lineWidth;
					// Lines are stacked from the model height accumulated so far. Within a buffer,
					// blocks follow each other with verSpace between them.
					sInfo.topLeftY = lineModel.getModelHeight() + bufferHeight;

					// Some bookkeeping information
					bufferHeight += sInfo.height + verSpace;
					// bufferWidth includes the horSpace gap to the next buffer. The loop below
					// removes it again, so every block in a buffer gets the widest width. Example:
					// widths 120 and 200 with horSpace 100 give bufferWidth 300, both blocks 200
					// wide, and the next buffer starts 300 further right.
					bufferWidth = Math.max(bufferWidth, sInfo.width + horSpace);
				}

				// Set the width to the maximum width within a buffer
				for (int k = 0; k < blockBuffer.size(); k++) {
					SignatureInfo sInfo = infoMap.get(blockBuffer.get(k));
					sInfo.width = bufferWidth - horSpace;
				}

				// Keep track of the maximum height within a line
				// Keep track of the total width of this line
				lineHeight = Math.max(lineHeight, bufferHeight);
				lineWidth += bufferWidth;
			}

			// Keep track of this in the line variable
			line.setLineWidth(lineWidth);
			line.setLineHeight(lineHeight);
			// Every line needs at least one buffer, and its first buffer at least one signature,
			// otherwise get(0) throws.
			line.setTopLeftX(infoMap.get(line.get(0).get(0)).topLeftX);
			line.setTopLeftY(infoMap.get(line.get(0).get(0)).topLeftY);

			// Kept track of in the general model
			lineModel.setModelHeight(lineModel.getModelHeight() + lineHeight);
			lineModel.setModelWidth(Math.max(lineModel.getModelWidth(), lineWidth));
		}
	}

	/**
	 * Draw the header, body and footer for the given signature
	 * 
	 * @param g The Graphics2D variable
	 * @param signature The signature
	 */
	protected void drawBlock(Graphics2D g, Signature signature) {
		SignatureInfo sInfo = infoMap.get(signature);
		GradientPaint gPaint1, gPaint2;

		// Paint 1/2: From top to middle of the header
		// Paint 2/2: From middle to bottom of the header
		if (grayScale) {
			Color c1 = Color.DARK_GRAY;
			Color c2 = Color.LIGHT_GRAY;

			gPaint1 = new GradientPaint(new Point(sInfo.topLeftX, sInfo.topLeftY), c1, new Point(sInfo.topLeftX,
					sInfo.topLeftY + headerHeight / 2), c2);
			gPaint2 = new GradientPaint(new Point(sInfo.topLeftX, sInfo.topLeftY + headerHeight / 2), c2, new Point(
					sInfo.topLeftX, sInfo.topLeftY + headerHeight), c1);
			g.setPaint(gPaint1);
			g.fillRect(sInfo.topLeftX, sInfo.topLeftY, sInfo.width, headerHeight / 2);
			g.setPaint(gPaint2);
			// The body background is painted after these fills and covers everything below the
			// header.
			g.fillRect(sInfo.topLeftX, sInfo.topLeftY + headerHeight / 2, sInfo.width, headerHeight);
		} else {
			Color c1 = new Color(20, 72, 107);
			Color c2 = new Color(22, 135, 175);

			gPaint1 = new GradientPaint(new Point(sInfo.topLeftX, sInfo.topLeftY), c1, new Point(sInfo.topLeftX,
					sInfo.topLeftY + headerHeight / 2), c2);
			gPaint2 = new GradientPaint(new Point(sInfo.topLeftX, sInfo.topLeftY + headerHeight / 2), c2, new Point(
					sInfo.topLeftX, sInfo.topLeftY + headerHeight), c1);
			g.setPaint(gPaint1);
			g.fillRect(sInfo.topLeftX, sInfo.topLeftY, sInfo.width, headerHeight / 2);
			g.setPaint(gPaint2);
			g.fillRect(sInfo.topLeftX, sInfo.topLeftY + headerHeight / 2, sInfo.width, headerHeight);
		}

		// Draw the background for the block
		g.setColor(new Color(254, 255, 246));
		g.fillRect(sInfo.topLeftX, sInfo.topLeftY + headerHeight, sInfo.width, sInfo.height - headerHeight);

		// Set header font
		g.setColor(Color.black);
		g.setFont(headerFont);

		// Print header name
		g.setColor(new Color(254, 255, 246));
		String name = signature.getName();
		// Uppercase is used by default
		name = showRowCount ? name.concat(" (" + signature.getRowCount() + ")") : name;
		// Centering assumes charWidth per character, matching the width estimate in
		// initializeInfoMap.
		int headerW = name.toUpperCase().replace(signaturePrefix.toUpperCase(), "").length() * charWidth;
		g.drawString(name.toUpperCase().replace(signaturePrefix.toUpperCase(), ""), sInfo.topLeftX
				+ ((sInfo.width - headerW) / 2), sInfo.topLeftY + headerHeight - 5);

		// Print attribute names and datatypes
		List<String> attributeNames = sInfo.attributesOrdered;

		for (int k = 0; k < attributeNames.size(); k++) {
			String attributeName = attributeNames.get(k);
			String datatype;

			if (signature.isKeyAttribute(attributeName)) {
				g.setFont(keyFont);

				if (!grayScale) {
					g.setColor(new Color(20, 72, 107));
				} else {
					g.setColor(Color.BLACK);
				}
			} else {
				g.setFont(attribFont);
				g.setColor(Color.black);
			}

			datatype = (String) signature.getAttributeProperty(attributeName, "datatype");
			if (showDatatypes)
				g.drawString(attributeName.concat(" (").concat(datatype).concat(")"), sInfo.topLeftX + leftSpace,
						sInfo.topLeftY + headerHeight + ((k + 1) * (charHeight + betweenTextLines)));
			else
				g.drawString(attributeName, sInfo.topLeftX + leftSpace,
						sInfo.topLeftY + headerHeight + ((k + 1) * (charHeight + betweenTextLines)));

			// Draw separation line
			if (k < attributeNames.size() - 1) {
				// Special cases for keys
				g.setColor(Color.BLACK);

				// Draw line from left to right, at the center between lines
				// Dashes are used for the separation lines
				if (signature.isKeyAttribute(attributeName) && !signature.isKeyAttribute(attributeNames.get(k + 1))) {
					// Dashed stroke for the separation line
					g.setStroke(new BasicStroke(basicThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
							new float[] { 4.0f }, 0.0f));

					// Dashed line between the last key attribute and the next one; it relies on
					// keys being sorted first.
					g.drawLine(sInfo.topLeftX, sInfo.topLeftY + headerHeight + ((k + 1) * (charHeight + betweenTextLines))
							+ (betweenTextLines / 2), sInfo.topLeftX + sInfo.width, sInfo.topLeftY + headerHeight
							+ ((k + 1) * (charHeight + betweenTextLines)) + (betweenTextLines / 2));
					g.setStroke(new BasicStroke(basicThickness));
				}

				// Similar stuff for references
				if (!signature.isKeyAttribute(attributeName) && signature.isReferencingAttribute(attributeName)
						&& !signature.isReferencingAttribute(attributeNames.get(k + 1))) {
					// Dashed stroke for the separation line
					g.setStroke(new BasicStroke(basicThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 1.0f,
							new float[] { 4.0f }, 0.0f));
					// Same separator after the last referencing attribute that is not a key.
					g.drawLine(sInfo.topLeftX, sInfo.topLeftY + headerHeight + ((k + 1) * (charHeight + betweenTextLines))
							+ (betweenTextLines / 2), sInfo.topLeftX + sInfo.width, sInfo.topLeftY + headerHeight
							+ ((k + 1) * (charHeight + betweenTextLines)) + (betweenTextLines / 2));
					g.setStroke(new BasicStroke(basicThickness));
				}
			}
		}

		// Finally: draw border around signature
		g.setColor(Color.black);

		// Drawing a view means dashed lines
		if (signature.getType().toLowerCase().equals("view")) {
			// Views get a dashed border; getType must not be null.
			float[] dashPattern = { 4.0f, 4.0f };
			g.setStroke(new BasicStroke(basicThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern,
					0.0f));
		} else {
			g.setStroke(new BasicStroke(basicThickness));
		}

		// Draw the border and the line below the header
		g.drawRect(sInfo.topLeftX, sInfo.topLeftY, sInfo.width, sInfo.height);
		g.drawLine(sInfo.topLeftX, sInfo.topLeftY + headerHeight, sInfo.topLeftX + sInfo.width, sInfo.topLeftY
				+ headerHeight);
	}

	/**
	 * Draw the references between two signatures in adjacent buffers, in both directions
	 * 
	 * @param g The Graphics2D variable
	 * @param leftSignature The signature in the left buffer
	 * @param rightSignature The signature in the right buffer
	 */
	protected void drawDirectReferences(Graphics2D g, Signature leftSignature, Signature rightSignature) {
		List<Reference> lReferences = leftSignature.getReferences();
		List<Reference> rReferences = rightSignature.getReferences();

		SignatureInfo lInfo = infoMap.get(leftSignature);
		SignatureInfo rInfo = infoMap.get(rightSignature);

		// We have references from left to right
		for (int i = 0; i < lReferences.size(); i++) {
			Reference reference = lReferences.get(i);

			// Left to right reference
			if (reference.getReferenced().equals(rightSignature)) {
				for (String lAttribute : reference.keySet()) {
					String rAttribute = reference.get(lAttribute);
					drawReference(g, reference, lInfo, rInfo, lAttribute, rAttribute, LEFT_TO_RIGHT, DIRECT, 0, 0,
							null, null, 0, 0);
				}
			}
		}

		// We have references from right to left
		for (int i = 0; i < rReferences.size(); i++) {
			Reference reference = rReferences.get(i);

			// We have a reference to the left signature from the right signature
			if (reference.getReferenced().equals(leftSignature)) {
				for (String rAttribute : reference.keySet()) {
					String lAttribute = reference.get(rAttribute);
					drawReference(g, reference, lInfo, rInfo, lAttribute, rAttribute, RIGHT_TO_LEFT, DIRECT, 0, 0,
							null, null, 0, 0);
				}
			}
		}
	}

	/**
	 * Draw the references between two signatures in non-adjacent buffers of the same line, in both directions
	 * 
	 * @param g The Graphics2D variable
	 * @param leftSignature The signature in the left buffer
	 * @param rightSignature The signature in the right buffer
	 * @param lineHeight The height of the line
	 * @param lineOffset The vertical offset of the line
	 * @param leftCounters Arrow block counters for the left arrow block lines
	 * @param rightCounters Arrow block counters for the right arrow block lines
	 * @param leftIndex The left buffer index
	 * @param rightIndex The right buffer index
	 */
	protected void drawIndirectReferences(Graphics2D g, Signature leftSignature, Signature rightSignature,
			int lineHeight, int lineOffset, int[] leftCounters, int[] rightCounters, int leftIndex, int rightIndex) {
		// Each buffer height ends with a trailing verSpace after its last block, so removing it
		// gives the bottom edge of the tallest buffer. The routing lanes are measured from there.
		lineHeight -= verSpace;
		List<Reference> lReferences = leftSignature.getReferences();
		List<Reference> rReferences = rightSignature.getReferences();

		SignatureInfo lInfo = infoMap.get(leftSignature);
		SignatureInfo rInfo = infoMap.get(rightSignature);

		// We have references from left to right
		for (int i = 0; i < lReferences.size(); i++) {
			Reference reference = lReferences.get(i);

			// Left to right referencing
			if (reference.getReferenced().equals(rightSignature)) {
				// Make sure we consider all attributes of the reference
				for (String lAttribute : reference.keySet()) {
					String rAttribute = reference.get(lAttribute);
					drawReference(g, reference, lInfo, rInfo, lAttribute, rAttribute, LEFT_TO_RIGHT, INDIRECT,
							lineHeight, lineOffset, leftCounters, rightCounters, leftIndex, rightIndex);
				}
			}
		}

		// We have references from right to left
		for (int i = 0; i < rReferences.size(); i++) {
			Reference reference = rReferences.get(i);

			// We have a reference to the left signature from the right signature
			if (reference.getReferenced().equals(leftSignature)) {
				// Make sure we consider all attibutes of the reference
				for (String rAttribute : reference.keySet()) {
					String lAttribute = reference.get(rAttribute);
					drawReference(g, reference, lInfo, rInfo, lAttribute, rAttribute, RIGHT_TO_LEFT, INDIRECT,
							lineHeight, lineOffset, leftCounters, rightCounters, leftIndex, rightIndex);
				}
			}
		}
	}

	/**
	 * Draw the references between two signatures within the same buffer, in both directions
	 * 
	 * @param g The Graphics2D variable
	 * @param upperSignature The top or upper signature
	 * @param lowerSignature The lower signature
	 * @param rightCounters Counter array for the arrow block
	 * @param index Which array index to use for the right counters
	 */
	protected void drawWithinBufferReferences(Graphics2D g, Signature upperSignature, Signature lowerSignature,
			int[] rightCounters, int index) {
		List<Reference> uReferences = upperSignature.getReferences();
		List<Reference> lReferences = lowerSignature.getReferences();

		SignatureInfo uInfo = infoMap.get(upperSignature);
		SignatureInfo lInfo = infoMap.get(lowerSignature);

		// We have references from upper to lower
		for (int i = 0; i < uReferences.size(); i++) {
			Reference reference = uReferences.get(i);

			// Upper to lower reference
			if (reference.getReferenced().equals(lowerSignature)) {
				for (String uAttribute : reference.keySet()) {
					String lAttribute = reference.get(uAttribute);
					drawReference(g, reference, uInfo, lInfo, uAttribute, lAttribute, UPPER_TO_LOWER, WITHIN_BUFFER, 0,
							0, null, rightCounters, 0, index);
				}
			}
		}

		// We have references from lower to upper
		for (int i = 0; i < lReferences.size(); i++) {
			Reference reference = lReferences.get(i);

			// We have a reference to the upper signature from the lower signature
			if (reference.getReferenced().equals(upperSignature)) {
				for (String lAttribute : reference.keySet()) {
					String uAttribute = reference.get(lAttribute);
					drawReference(g, reference, uInfo, lInfo, uAttribute, lAttribute, LOWER_TO_UPPER, WITHIN_BUFFER, 0,
							0, null, rightCounters, 0, index);
				}
			}
		}
	}

	/**
	 * Draw one reference between two attributes of the given signatures.
	 * 
	 * @param g The graphics variable
	 * @param reference The reference
	 * @param lInfo The left signature information
	 * @param rInfo The right signature information
	 * @param lAttribute Left attribute name
	 * @param rAttribute Right attribute name
	 * @param direction The direction
	 * @param referenceType The reference type
	 * @param lineHeight The line height of buffers between blocks
	 * @param lineOffset The line offset
	 * @param leftCounters Arrow block counter for left arrow block line
	 * @param rightCounters Arrow block counter for right arrow block line
	 * @param leftIndex The left buffer index
	 * @param rightIndex The right buffer index
	 */
	protected void drawReference(Graphics2D g, Reference reference, SignatureInfo lInfo, SignatureInfo rInfo,
			String lAttribute, String rAttribute, int direction, int referenceType, int lineHeight, int lineOffset,
			int[] leftCounters, int[] rightCounters, int leftIndex, int rightIndex) {
		// Anchor points sit at the middle of an attribute row. Example: the first attribute gives
		// topLeftY + 25 - 5 + 22 = topLeftY + 42, five pixels above its text baseline. An
		// attribute missing from the list has index -1 and lands in the header.
		int leftX = lInfo.topLeftX + lInfo.width;
		int leftY = lInfo.topLeftY + headerHeight - (charHeight / 2)
				+ ((lInfo.attributesOrdered.indexOf(lAttribute) + 1) * (charHeight + betweenTextLines));
		int rightX = rInfo.topLeftX;
		int rightY = rInfo.topLeftY + headerHeight - (charHeight / 2)
				+ ((rInfo.attributesOrdered.indexOf(rAttribute) + 1) * (charHeight + betweenTextLines));

		// Within a buffer both ends are on the right side of the blocks
		if ((direction & UPPER_TO_LOWER) != 0 || (direction & LOWER_TO_UPPER) != 0)
			rightX += rInfo.width;

		// The arrowhead points (depending on the drawing direction)
		Point top = new Point(-arrowHeadSize, arrowHeadSize / 3);
		Point bot = new Point(-arrowHeadSize, -arrowHeadSize / 3);
		Point updateTop = new Point(top.x, top.y);
		Point updateBot = new Point(bot.x, bot.y);
		Point updatePnt = new Point(0, 0);

		// Make the actual direction restoring transformation
		AffineTransform rotation;

		// atan only returns angles between -pi/2 and pi/2, so a right-to-left line adds pi to make
		// the head point left.
		if (referenceType == DIRECT) {
			if (direction == LEFT_TO_RIGHT)
				rotation = AffineTransform.getRotateInstance(Math.atan((double) (rightY - leftY)
						/ (double) (rightX - leftX)));
			else
				// Right to left
				rotation = AffineTransform.getRotateInstance(Math.PI
						+ Math.atan((double) (rightY - leftY) / (double) (rightX - leftX)));
		} else {
			// Indirect and within-buffer routes end with a horizontal segment, so the head points
			// either right (0) or left (pi). Within-buffer routes enter from the right and point
			// left.
			if ((direction & RIGHT_TO_LEFT) != 0 || (direction & LOWER_TO_UPPER) != 0
					|| (direction & UPPER_TO_LOWER) != 0)
				rotation = AffineTransform.getRotateInstance(Math.PI);
			else
				rotation = AffineTransform.getRotateInstance(0);
		}

		// The second arrowhead is shifted back by one arrowhead length, so it sits directly behind
		// the first.
		AffineTransform translation = AffineTransform.getTranslateInstance(-arrowHeadSize, 0);

		translation.transform(updateTop, updateTop);
		rotation.transform(updateTop, updateTop);
		translation.transform(updateBot, updateBot);
		rotation.transform(updateBot, updateBot);
		translation.transform(updatePnt, updatePnt);
		rotation.transform(updatePnt, updatePnt);

		// Rotate the points of the first arrowhead
		rotation.transform(top, top);
		rotation.transform(bot, bot);

		// Initialize points
		int[] xPointsArrowHead1, yPointsArrowHead1, xPointsArrowHead2, yPointsArrowHead2;

		// Needed for arrow head translation
		if ((direction & LEFT_TO_RIGHT) != 0 || (direction & UPPER_TO_LOWER) != 0) {
			// Drawing of start oval
			g.fillOval(leftX - (ovalSize / 2), leftY - (ovalSize / 2), ovalSize, ovalSize);

			xPointsArrowHead1 = new int[] { rightX, rightX + top.x, rightX + bot.x };
			yPointsArrowHead1 = new int[] { rightY, rightY + top.y, rightY + bot.y };
			xPointsArrowHead2 = new int[] { rightX + updatePnt.x, rightX + updateTop.x, rightX + updateBot.x };
			yPointsArrowHead2 = new int[] { rightY + updatePnt.y, rightY + updateTop.y, rightY + updateBot.y };
		} else {
			g.fillOval(rightX - (ovalSize / 2), rightY - (ovalSize / 2), ovalSize, ovalSize);

			xPointsArrowHead1 = new int[] { leftX, leftX + top.x, leftX + bot.x };
			yPointsArrowHead1 = new int[] { leftY, leftY + top.y, leftY + bot.y };
			xPointsArrowHead2 = new int[] { leftX + updatePnt.x, leftX + updateTop.x, leftX + updateBot.x };
			yPointsArrowHead2 = new int[] { leftY + updatePnt.y, leftY + updateTop.y, leftY + updateBot.y };
		}

		// Draw the arrowheads
		drawArrow(g, reference.getOnDelete(), xPointsArrowHead1, yPointsArrowHead1, 3);
		// A second head is only drawn when the update rule is set and differs from the delete
		// rule. getOnDelete must not be null.
		if ((reference.getOnUpdate() != null) && !(reference.getOnUpdate().equals(reference.getOnDelete())))
			drawArrow(g, reference.getOnUpdate(), xPointsArrowHead2, yPointsArrowHead2, 3);

		// Is the reference observed or not?
		if (reference.isObserved()) {
			// Set after drawArrow, which resets the stroke to solid.
			g.setStroke(new BasicStroke(basicThickness));
		} else {
			float[] dashPattern = { 4.0f, 4.0f };
			g.setStroke(new BasicStroke(basicThickness, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dashPattern,
					0.0f));
		}

		// Draw the reference
		g.setColor(Color.black);
		switch (referenceType) {
		case DIRECT:
			g.drawLine(leftX, leftY, rightX, rightY);
			break;

		case INDIRECT:
			// Calculate the distances
			int rightOffset = (leftCounters[rightIndex] + 1) * arrowBlockOffset;
			int leftOffset = (rightCounters[leftIndex] + 1) * arrowBlockOffset;

			// Draw the lines and observed references
			g.drawLine(leftX, leftY, leftX + leftOffset, leftY);
			// Route: out of the left block, down to this reference's lane below the line, across,
			// up to the target row, and into the right block.
			g.drawLine(leftX + leftOffset, leftY, leftX + leftOffset, lineOffset + lineHeight + (refsBelowLine * betweenLines));
			g.drawLine(leftX + leftOffset, lineOffset + lineHeight + (refsBelowLine * betweenLines), rightX - rightOffset,
					lineOffset + lineHeight + (refsBelowLine * betweenLines));
			g.drawLine(rightX - rightOffset, lineOffset + lineHeight + (refsBelowLine * betweenLines), rightX - rightOffset,
					rightY);
			g.drawLine(rightX - rightOffset, rightY, rightX, rightY);
			// Counted here so the next indirect reference takes the next lane; paintGraphics uses
			// the total to grow the line.
			refsBelowLine++;

			// Update the counters
			leftCounters[rightIndex]++;
			rightCounters[leftIndex]++;
			break;

		case WITHIN_BUFFER: {
			int offset = (rightCounters[rightIndex] + 1) * arrowBlockOffset;
			// Blocks in one buffer share the same width, so leftX + offset equals rightX + offset
			// and this segment is vertical.
			g.drawLine(leftX + offset, leftY, rightX + offset, rightY);
			g.drawLine(leftX, leftY, leftX + offset, leftY);
			g.drawLine(rightX, rightY, rightX + offset, rightY);
			rightCounters[rightIndex]++;
			break;
		}
		}
	}

	protected void drawArrow(Graphics2D g, String strategy, int[] xPointsArrowHead, int[] yPointsArrowHead,
			int numberOfPoints) {
		// Reset stroke
		g.setStroke(new BasicStroke(basicThickness));

		// Rule names are compared exactly, and any other value draws no head. NO ACTION draws an
		// outline in the current color.
		if (strategy.equals("CASCADE")) {
			g.setColor(Color.black);
			g.fillPolygon(xPointsArrowHead, yPointsArrowHead, numberOfPoints);
		} else if (strategy.equals("SET NULL")) {
			g.setColor(new Color(127, 127, 127));
			g.fillPolygon(xPointsArrowHead, yPointsArrowHead, numberOfPoints);
		} else if (strategy.equals("NO ACTION")) {
			g.drawPolygon(xPointsArrowHead, yPointsArrowHead, numberOfPoints);
		}
	}

	/**
	 * Layout information of a drawn signature: its size, its top left corner and its ordered attributes
	 */
	protected class SignatureInfo {
		/**
		 * After layout, width equals the widest block in the same buffer.
		 */
		public int width, height;
		public int topLeftX, topLeftY;
		public List<String> attributesOrdered;
	}

	public LineModel getModel() {
		return lineModel;
	}

	public boolean isGrayScale() {
		return grayScale;
	}

	public void setGrayScale(boolean grayScale) {
		this.grayScale = grayScale;
	}

	public boolean isShowDatatypes() {
		return showDatatypes;
	}

	public void setShowDatatypes(boolean showDatatypes) {
		this.showDatatypes = showDatatypes;
	}

	public int getBetweenLines() {
		return betweenLines;
	}

	public void setBetweenLines(int betweenLines) {
		this.betweenLines = betweenLines;
	}

	public int getHorSpace() {
		return horSpace;
	}

	public void setHorSpace(int horSpace) {
		this.horSpace = horSpace;
	}

	public int getVerSpace() {
		return verSpace;
	}

	public void setVerSpace(int verSpace) {
		this.verSpace = verSpace;
	}

	public String getSignaturePrefix() {
		return signaturePrefix;
	}

	public void setSignaturePrefix(String signaturePrefix) {
		this.signaturePrefix = signaturePrefix;
	}

	public int getLeftSpace() {
		return leftSpace;
	}

	public void setLeftSpace(int leftSpace) {
		this.leftSpace = leftSpace;
	}

	public int getRightSpace() {
		return rightSpace;
	}

	public void setRightSpace(int rightSpace) {
		this.rightSpace = rightSpace;
	}

	public boolean isShowRowCount() {
		return showRowCount;
	}

	public void setShowRowCount(boolean showRowCount) {
		this.showRowCount = showRowCount;
	}

	public LineModel getLineModel() {
		return lineModel;
	}

	public void setLineModel(LineModel lineModel) {
		this.lineModel = lineModel;
	}
}
