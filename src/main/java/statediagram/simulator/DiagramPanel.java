/*
 * Swing component that shows a rendered diagram image inside a scroll pane and turns user input
 * into calls on the DiagramEditor controller. setSourceImage installs the image and sizes the
 * component to it. getWidth and getHeight report that image's size, so an image must be set before
 * Swing lays out or paints. Left clicks are matched against the state rectangles supplied through
 * setStates and passed to selectState. The right-click popup copies the image or DOT text to the
 * system clipboard, or asks the controller to switch layout.
 */
package statediagram.simulator;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import statediagram.dialogs.DiagramEditor;
import statediagram.simulator.json.StateWithCoordinates;

public class DiagramPanel extends JComponent implements ActionListener {
	private static final long serialVersionUID = 43343433;

	/**
	 * Rectangles in image pixels, tested in list order by mouseClicked. setStates keeps the
	 * caller's list object itself, so clearStates also empties that caller's list.
	 */
	List<StateWithCoordinates> states = new ArrayList<StateWithCoordinates>();
	
	private BufferedImage image;
	/**
	 * Holds the last image given to setSourceImage; refreshImage re-applies it, and image refers
	 * to the same object afterwards.
	 */
	private BufferedImage sourceImage;
	private final JScrollPane scrollPane;

	private final DiagramEditor controller;
	private final JPopupMenu popupMenu;
	private final JMenuItem copyItem;
	private final JMenuItem topDownItem;
	private final JMenuItem leftRightItem;
	private final JMenuItem copyDotItem;
	
	public DiagramPanel(JScrollPane scrollPane, DiagramEditor controller) {
		this.scrollPane = scrollPane;
		this.controller = controller;
		
		popupMenu = new JPopupMenu();
		copyItem = new JMenuItem("Copy image to clipboard");
		copyItem.setActionCommand("Copy");
		copyItem.addActionListener(this);
		
		topDownItem = new JMenuItem("Set top to down layout");
		topDownItem.setActionCommand("TOP_DOWN_LAYOUT");
		topDownItem.addActionListener(this);
		
		leftRightItem = new JMenuItem("Set left to right layout");
		leftRightItem.setActionCommand("LEFT_RIGHT_LAYOUT");
		leftRightItem.addActionListener(this);
		
		copyDotItem = new JMenuItem("Copy DOT text");
		copyDotItem.setActionCommand("COPY_DOT_TEXT");
		copyDotItem.addActionListener(this);
		
		popupMenu.add(copyItem);
		popupMenu.add(topDownItem);
		popupMenu.add(leftRightItem);
		// The DOT item is always built and wired to this listener, but it appears in the menu only
		// in developer mode.
		if (codegen.CodegenConfig.getInstance().isDeveloperMode()) {
			popupMenu.add(copyDotItem);
		}
	addMouseListener(new MouseHandler());
	}
	
	/**
	 * Stretches image1 onto image2 with bicubic interpolation, using a separate ratio per axis;
	 * e.g. 200x100 drawn into 100x100 scales by 0.5 horizontally and 1.0 vertically. Returns
	 * image2, which now holds the drawing.
	 */
	private BufferedImage scaleImage(BufferedImage image1, BufferedImage image2) {
		Graphics2D g = image2.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		g.drawRenderedImage(image1, AffineTransform.getScaleInstance((double) image2.getWidth() / image1.getWidth(), (double) image2.getHeight() / image1.getHeight()));
		g.dispose();
		return image2;
	}
	
	private GraphicsConfiguration getDefaultConfiguration() {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();
		GraphicsConfiguration gc = gd.getDefaultConfiguration();
		return gc;
	}
	
	/**
	 * A null gc falls back to the default screen's configuration; the new image takes img1's
	 * transparency mode, so scaling keeps any alpha.
	 */
	private BufferedImage createScaledImage(BufferedImage img1, int width, int height, GraphicsConfiguration gc) {
		if (gc == null) {
			gc = getDefaultConfiguration();
		}
		BufferedImage img2 = gc.createCompatibleImage(width, height, img1.getColorModel().getTransparency());
		return scaleImage(img1, img2);
	}

	/**
	 * Removes child components, then runs setSourceImage again with the current image to recompute
	 * the preferred size and repaint; this needs a non-null sourceImage.
	 */
	public void refreshImage() {
		removeAll();
		setSourceImage(sourceImage);
	}

	public void setStates(List<StateWithCoordinates> steps) {
		states = steps;
	}
		
	public List<StateWithCoordinates> getStates() {
		return states;
	}
	
	public void clearStates() {
		states.clear();
	}
		
	public void setSourceImage(BufferedImage image) {
		sourceImage = image;
		this.image = sourceImage;
		
		
		// The preferred size equals the image size, so the scroll pane can scroll over the whole
		// diagram.
		setPreferredSize(new Dimension(this.image.getWidth(), this.image.getHeight()));
		scrollPane.updateUI();

		this.repaint();
		this.invalidate();
	}
	
	/**
	 * Reports the image size instead of the component bounds, so image must be non-null whenever
	 * Swing asks.
	 */
	@Override
	public int getWidth() {
		return image.getWidth();
	}
	
	@Override
	public int getHeight() {
		return image.getHeight();
	}
	
	@Override
	protected void paintComponent(Graphics g) {
		if (image != null) {
			g.drawImage(image, 0, 0, this);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("Copy")) {
			// TYPE_INT_RGB has no alpha channel, so transparent areas of the diagram are filled
			// with white before copying.
			BufferedImage bi = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics g = bi.createGraphics();
			g.drawImage(image, 0, 0, Color.WHITE, null);
			
			ImageTransferable it = new ImageTransferable(bi);
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(it, null);
		} else if (e.getActionCommand().equals("TOP_DOWN_LAYOUT")) {
			controller.setTopDownLayout(this);
		} else if (e.getActionCommand().equals("LEFT_RIGHT_LAYOUT")) {
			controller.setLeftRightLayout(this);
		} else if (e.getActionCommand().equals("COPY_DOT_TEXT")) {
			String dotText = controller.getDotText();
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(dotText), null);
		}
	}
	
	class MouseHandler extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent e) {
			showPopupIfTriggered(e);
		}
	
		@Override
		public void mouseReleased(MouseEvent e) {
			showPopupIfTriggered(e);
		}
		
		/**
		 * Checked on both press and release, because which of the two events is the popup trigger
		 * differs between platforms.
		 */
		private void showPopupIfTriggered(MouseEvent e) {
			if (e.isPopupTrigger()) {
				popupMenu.show(e.getComponent(), e.getX(), e.getY());
			}
		}
		
		@Override
		public void mouseClicked(MouseEvent e) {			
			if (e.getButton() == MouseEvent.BUTTON1) {
				int x = e.getX();
				int y = e.getY();
				
				// select the first state whose rectangle contains the click; node names carry a "struct" or "cluster" prefix
				for (StateWithCoordinates currentState: states) {
					if (x >= currentState.rect.x1 && x <= currentState.rect.x2 && y >= currentState.rect.y1 && y <= currentState.rect.y2) {
						String newStateName = "";
						// substring skips the prefix length: "structIdle" gives "Idle" and
						// "clusterMain" gives "Main", while a name with neither prefix selects the
						// empty string. Because of the break, overlapping rectangles resolve to
						// the earliest entry in the list.
						if (currentState.name.startsWith("struct")) {
							newStateName = currentState.name.substring(6);											
						} else if (currentState.name.startsWith("cluster")) {
							newStateName = currentState.name.substring(7);									
						}
						
						controller.selectState(newStateName);
						break;
					}
				}							
			} else if (e.getButton() == MouseEvent.BUTTON2 || e.getButton() == MouseEvent.BUTTON3) {
				
			}
		}	
	}
	
	/**
	 * Clipboard wrapper that offers only the image flavor; asking for any other flavor throws
	 * UnsupportedFlavorException.
	 */
	public static class ImageTransferable implements Transferable {
		private final Image image;
		
		public ImageTransferable(Image image) {
			this.image = image;
		}
		
		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { DataFlavor.imageFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return DataFlavor.imageFlavor.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			if (DataFlavor.imageFlavor.equals(flavor)) {
				return image;
			}
			throw new UnsupportedFlavorException(flavor);
		}
	}
}
