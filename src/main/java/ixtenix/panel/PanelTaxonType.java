package ixtenix.panel;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**Kinds of inner panel of a taxon panel; stored by name in CHTPANLMBR.type.*/
public enum PanelTaxonType {

    SAMPLES, TAXON, DENDRO;

    private ImageIcon icon;

    /**@return a small icon: the type's initial in a box.*/
    public synchronized ImageIcon getIcon() {
        if (icon == null) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, 15, 15);
            g.drawString(name().substring(0, 1), 4, 12);
            g.dispose();
            icon = new ImageIcon(img);
        }
        return icon;
    }
}
