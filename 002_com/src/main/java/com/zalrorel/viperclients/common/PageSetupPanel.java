package com.zalrorel.viperclients.common;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterJob;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.print.PrintService;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.OrientationRequested;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

/**
 * Base of the settings panels that hold a page setup: paper format and orientation offered by
 * the printer of printerJob, four margins and the unit they are shown in. Margins are stored in
 * points; paper format and orientation by their MediaSizeName and OrientationRequested constant
 * names, for example ISO_A4 and PORTRAIT.
 */
public abstract class PageSetupPanel {
    /** Margin units, as stored in PageSetup.unit: points, millimetres, inches. */
    private static final String[] UNITS = {"pt", "mm", "in"};
    private static final double[] POINTS_PER_UNIT = {1.0, 72.0 / 25.4, 72.0};

    protected final ResourceBundle resources;
    protected Insets insets = new Insets(2, 3, 2, 3);
    protected Insets fillInsets = new Insets(2, 0, 2, 0);
    protected Insets labelInsets = new Insets(2, 3, 2, 3);
    protected Insets fieldInsets = new Insets(2, 0, 2, 3);
    protected PrinterJob printerJob = PrinterJob.getPrinterJob();

    protected final JComboBox<Object> mediaCombo = new JComboBox<>();
    protected final JComboBox<Object> orientationCombo = new JComboBox<>();
    protected final JSpinner leftMarginField = createMarginField();
    protected final JSpinner rightMarginField = createMarginField();
    protected final JSpinner topMarginField = createMarginField();
    protected final JSpinner bottomMarginField = createMarginField();
    protected final JComboBox<String> marginUnitsCombo = new JComboBox<>(UNITS);
    /** The unit the margin fields show now. */
    private int shownUnit = 0;

    public PageSetupPanel(ResourceBundle bundle) {
        this.resources = bundle;
        marginUnitsCombo.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int[] margins = readMargins();
                shownUnit = marginUnitsCombo.getSelectedIndex();
                showMargins(margins);
            }
        });
    }

    private static JSpinner createMarginField() {
        return new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1000.0, 1.0));
    }

    /**
     * Adds the page rows from row on, labels in column 0 and fields in columns 1-2, and returns
     * the first row after them.
     */
    protected int layoutRows(JPanel panel, int row) {
        mediaCombo.setModel(new DefaultComboBoxModel<>(listMediaSizes(MediaSizeName.ISO_A4)));
        orientationCombo.setModel(new DefaultComboBoxModel<>(listOrientations(OrientationRequested.PORTRAIT)));
        addRow(panel, row++, "label_Paper_format", mediaCombo, 2);
        addRow(panel, row++, "label_Orientation", orientationCombo, 2);
        addRow(panel, row++, "label_Left_margin", leftMarginField, 1);
        addRow(panel, row++, "label_Right_margin", rightMarginField, 1);
        addRow(panel, row++, "label_Top_margin", topMarginField, 1);
        addRow(panel, row++, "label_Bottom_margin", bottomMarginField, 1);
        addRow(panel, row++, "label_Margin_units", marginUnitsCombo, 1);
        return row;
    }

    private void addRow(JPanel panel, int row, String labelKey, Component field, int width) {
        panel.add(new JLabel(resources.getString(labelKey), SwingConstants.RIGHT),
                  new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                                         GridBagConstraints.NONE, labelInsets, 0, 0));
        panel.add(field, new GridBagConstraints(1, row, width, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                GridBagConstraints.HORIZONTAL, fieldInsets, 0, 0));
    }

    /**
     * The paper formats the printer of printerJob offers; only the given default without one.
     */
    protected Object[] listMediaSizes(MediaSizeName defaultSize) {
        List<Object> sizes = new ArrayList<>();
        PrintService service = printerJob == null ? null : printerJob.getPrintService();
        Object media = service == null ? null : service.getSupportedAttributeValues(Media.class, null, null);
        if (media instanceof Media[]) {
            for (Media m : (Media[]) media) {
                if (m instanceof MediaSizeName) {
                    sizes.add(m);
                }
            }
        }
        if (sizes.isEmpty()) {
            sizes.add(defaultSize);
        }
        return sizes.toArray();
    }

    /**
     * The orientations the printer of printerJob offers; only the given default without one.
     */
    protected Object[] listOrientations(OrientationRequested defaultOrientation) {
        PrintService service = printerJob == null ? null : printerJob.getPrintService();
        Object orientations = service == null ? null
                : service.getSupportedAttributeValues(OrientationRequested.class, null, null);
        if (orientations instanceof OrientationRequested[] && ((OrientationRequested[]) orientations).length > 0) {
            return (Object[]) orientations;
        }
        return new Object[] {defaultOrientation};
    }

    /**
     * A paper format or orientation that is unset or that the printer does not offer leaves the
     * combo as it is.
     */
    public void loadSetup(PageSetup setup) {
        select(mediaCombo, constant(MediaSizeName.class, setup.getPaperFormat()));
        select(orientationCombo, constant(OrientationRequested.class, setup.getOrientation()));
        int unit = setup.getUnit();
        marginUnitsCombo.setSelectedIndex(unit >= 0 && unit < UNITS.length ? unit : 0);
        showMargins(new int[] {setup.getLeftMargin(), setup.getRightMargin(), setup.getTopMargin(),
                               setup.getBottomMargin()});
    }

    public void saveSetup(PageSetup setup) {
        setup.setPaperFormat(constantName(MediaSizeName.class, mediaCombo.getSelectedItem()));
        setup.setOrientation(constantName(OrientationRequested.class, orientationCombo.getSelectedItem()));
        setup.setUnit(shownUnit);
        int[] margins = readMargins();
        setup.setLeftMargin(margins[0]);
        setup.setRightMargin(margins[1]);
        setup.setTopMargin(margins[2]);
        setup.setBottomMargin(margins[3]);
    }

    /** The margins left, right, top, bottom in points. */
    private int[] readMargins() {
        JSpinner[] fields = {leftMarginField, rightMarginField, topMarginField, bottomMarginField};
        int[] margins = new int[fields.length];
        for (int i = 0; i < fields.length; i++) {
            margins[i] = (int) Math.round(((Number) fields[i].getValue()).doubleValue() * POINTS_PER_UNIT[shownUnit]);
        }
        return margins;
    }

    /** Shows margins given in points in the current unit, to a hundredth. */
    private void showMargins(int[] margins) {
        JSpinner[] fields = {leftMarginField, rightMarginField, topMarginField, bottomMarginField};
        for (int i = 0; i < fields.length; i++) {
            fields[i].setValue(Math.round(margins[i] / POINTS_PER_UNIT[shownUnit] * 100) / 100.0);
        }
    }

    private static void select(JComboBox<Object> combo, Object item) {
        if (item != null) {
            combo.setSelectedItem(item);
        }
    }

    /** The public static constant of type named name, or null. */
    private static Object constant(Class<?> type, String name) {
        try {
            return type.getField(name).get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** The name of the public static constant of type that is value, or null. */
    private static String constantName(Class<?> type, Object value) {
        for (Field field : type.getFields()) {
            try {
                if (field.getType() == type && field.get(null) == value) {
                    return field.getName();
                }
            } catch (IllegalAccessException e) {
                // public constants only
            }
        }
        return null;
    }
}
