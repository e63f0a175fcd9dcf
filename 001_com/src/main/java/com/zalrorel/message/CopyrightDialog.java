package com.zalrorel.message;

import com.app.ui.EscapeCloser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;

/**
 * Dialog with the information on which version of this product is in use
 * and the copyright notice.
 */
public class CopyrightDialog extends JDialog
{
	/**
	 * contentPanel is the only child added to the content pane; the footer goes at its south and
	 * the centre panel at its centre.
	 */
	JPanel contentPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout();
	
	private final JPanel footerPanel = new JPanel();
	private final BorderLayout footerLayout = new BorderLayout();
	private final JTextArea warningText = new JTextArea();
	private final JPanel buttonPanel = new JPanel();
	private final BorderLayout buttonLayout = new BorderLayout();
	private final JButton okButton = new JButton();
	/**
	 * The border fields are not final because initComponents creates them, before the setBorder
	 * calls that use them.
	 */
	private Border footerBorder;
	private final JPanel centerPanel = new JPanel();
	private final BorderLayout centerLayout = new BorderLayout();
	private final JPanel lowerPanel = new JPanel();
	private Border lowerBorder;
	private final BorderLayout lowerLayout = new BorderLayout();
	private Border centerBorder;
	private final JPanel sidePanel = new JPanel();
	private final BorderLayout sideLayout = new BorderLayout();
	private final JLabel iconLabel = new JLabel();
	private final JPanel infoPanel = new JPanel();
	private final BorderLayout infoLayout = new BorderLayout();
	private final JPanel titlePanel = new JPanel();
	private final GridLayout titleLayout = new GridLayout();
	private final JLabel versionLabel = new JLabel();
	private final JLabel copyrightLabel = new JLabel();
	private final JTextArea legalText = new JTextArea();
	private Border titleBorder;
    /**
     * Stays null until initComponents builds it from Icons.icon and hands it to iconLabel.
     */
    ImageIcon icon = null;
	private Border infoBorder;
	
	public CopyrightDialog( Frame frame, String title, boolean modal )
    {
        super( frame, title, modal );
        // An exception while building is printed and then swallowed, so the constructor still
        // returns a dialog, possibly with only part of its content.
        try
        {
            initComponents();
            // pack sizes the dialog from the preferred sizes of the components, so it must run
            // after initComponents has added them.
            pack();
            setDefaultCloseOperation(DISPOSE_ON_CLOSE);
            EscapeCloser.installEscapeClose(this);
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    public CopyrightDialog()
    {
        // Gives a dialog with no owner, an empty title and no modality.
        this( null, "", false );
    }

    /**
     * Creates the borders first, then sets up each component, and assembles the tree only at the
     * end; the string constraints "North", "South", "East", "West" and "Center" are the
     * BorderLayout region names.
     */
    private void initComponents()
    {
        icon = new ImageIcon(Icons.icon);
        footerBorder = BorderFactory.createEmptyBorder( 2, 10, 5, 5 );
        lowerBorder = new EtchedBorder( 0, Color.white, new Color( 148, 145, 140 ) );
        centerBorder = BorderFactory.createEmptyBorder( 5, 5, 0, 5 );
        titleBorder = BorderFactory.createEmptyBorder( 0, 0, 10, 0 );
        infoBorder = BorderFactory.createEmptyBorder( 0, 0, 0, 10 );

        contentPanel.setLayout( mainLayout );
        footerPanel.setLayout( footerLayout );
        // Font style 0 is Font.PLAIN; the two title labels below use style 1, Font.BOLD.
        warningText.setFont( new Font("SansSerif", 0, 10) );
        warningText.setOpaque( false );
        // The 10-pixel right margin keeps the warning text away from the OK button column to its
        // east.
        warningText.setMargin( new Insets( 0, 0, 0, 10 ) );
        warningText.setText("WARNING: This program is protected by copyright law and international\n treaties. Unauthorized reproduction or distribution of this program, or any\n portion of it, may result in severe civil and criminal penalties, and will be\n prosecuted to the maximum extent possible under the law.\n");
        warningText.setEditable( false );
        buttonPanel.setLayout( buttonLayout );
        // BorderLayout lays out by preferred size, so the button shows 70 by 27; that layout does
        // not consult the 100-wide minimum and maximum.
        okButton.setMaximumSize( new Dimension( 100, 27 ) );
        okButton.setMinimumSize( new Dimension( 100, 27 ) );
        okButton.setPreferredSize( new Dimension( 70, 27 ) );
        okButton.setToolTipText( "" );
        okButton.setFocusPainted( false );
        okButton.setMargin( new Insets( 0, 0, 0, 0 ) );
        okButton.setText( "OK" );
        okButton.addActionListener(new ActionListener()
        {
						public void actionPerformed(ActionEvent event)
            {
                onOkClicked(event);
            }
        });
        footerPanel.setBorder( footerBorder );
        buttonPanel.setOpaque( false );
        centerPanel.setLayout( centerLayout );
        lowerPanel.setBorder( lowerBorder );
        lowerPanel.setLayout( lowerLayout );
        centerPanel.setBorder( centerBorder );
        sidePanel.setLayout( sideLayout );
        infoPanel.setLayout( infoLayout );
        titlePanel.setLayout( titleLayout );
        versionLabel.setFont( new Font("Dialog", 1, 12) );
        versionLabel.setToolTipText( "" );
        // The label text is fixed at build time, so later changes to the version values do not
        // show in an open dialog.
        versionLabel.setText( "Example Corp Message " + Message.getVersion() + " (" + Message.versionDate + ")" );
        copyrightLabel.setFont( new Font("Dialog", 1, 12) );
        copyrightLabel.setText("Copyright \u00A9 2002-2003 Example Corp, All Rights Reserved");
        titleLayout.setColumns( 1 );
        titleLayout.setRows( 2 );
        titleLayout.setVgap( 10 );
        legalText.setOpaque( false );
        legalText.setEditable( false );
        legalText.setText("Legal information here\nLegal information here\nLegal information here\nLegal information here\n");


        titlePanel.setBorder( titleBorder );
        iconLabel.setIcon( icon );
        infoPanel.setBorder( infoBorder );
        centerLayout.setHgap( 10 );
        getContentPane().add( contentPanel );
        contentPanel.add( footerPanel, "South" );
        footerPanel.add( warningText, "Center" );
        footerPanel.add( buttonPanel, "East" );
        // Putting OK in the north of buttonPanel keeps it at its preferred height at the top of
        // the footer, instead of stretching to the height of the warning text.
        buttonPanel.add( okButton, "North" );
        contentPanel.add( centerPanel, "Center" );
        centerPanel.add( lowerPanel, "South" );
        centerPanel.add( sidePanel, "West" );
        sidePanel.add( iconLabel, "North" );
        centerPanel.add( infoPanel, "Center" );
        infoPanel.add( titlePanel, "North" );
        // GridLayout ignores constraints, so null is passed and the order of the add calls alone
        // picks the rows.
        titlePanel.add( versionLabel, null );
        titlePanel.add( copyrightLabel, null );
        infoPanel.add( legalText, "Center" );
    }

    // Event handlers

    void onOkClicked(ActionEvent e)
    {
        // Does the same as closing the window, because the constructor set DISPOSE_ON_CLOSE.
        dispose();
    }

}
