package com.zalrorel.message;

import com.app.ui.EscapeCloser;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class AboutDialog extends JDialog {
    public AboutDialog(Frame frame, String title, boolean modal) {
        super(frame, title, modal);
        EscapeCloser.installEscapeClose(this);
        setIconImage(Icons.icon);
        // The dialog keeps this fixed 450x300 size at position 100,100, because pack() is never
        // called here.
        setBounds(100, 100, 450, 300);
        getContentPane().setLayout(new BorderLayout());
        JPanel contentPanel = new JPanel();
        getContentPane().add(contentPanel, BorderLayout.CENTER);
        contentPanel.setBorder(new EmptyBorder(12, 12, 12, 12));
        contentPanel.setLayout(new BorderLayout());
        JPanel topPanel = new JPanel();
        contentPanel.add(topPanel, BorderLayout.NORTH);
        GroupLayout topPanelLayout = new GroupLayout(topPanel);
        topPanel.setLayout(topPanelLayout);
        // A sequential vertical group paired with a parallel horizontal group puts each component
        // on its own row within a single shared column. GroupLayout needs each component in both
        // groups, so every label below is added twice.
        GroupLayout.SequentialGroup topPanelVGroup = topPanelLayout.createSequentialGroup();
        GroupLayout.ParallelGroup topPanelHGroup = topPanelLayout.createParallelGroup();
        topPanelLayout.setHorizontalGroup(topPanelHGroup);
        topPanelLayout.setVerticalGroup(topPanelVGroup);

        // getResource resolves "logo.gif" relative to this class's package, not the working
        // directory.
        JLabel imageLabel = new JLabel(new ImageIcon(AboutDialog.class.getResource("logo.gif")));
        topPanelVGroup.addComponent(imageLabel);
        topPanelHGroup.addComponent(imageLabel);

        JLabel nameLabel = new JLabel(Message.bundle.getString("FTP_Gateway"));
        nameLabel.setFont(withWeightAndSize(nameLabel.getFont(), 18, TextAttribute.WEIGHT_BOLD));
        topPanelVGroup.addComponent(nameLabel);
        topPanelHGroup.addComponent(nameLabel);

        // The bundle pattern is formatted with two arguments, version first and then versionDate.
        JLabel versionLabel = new JLabel(String.format(Message.bundle.getString("about.text.version"),
                Message.getVersion(), Message.versionDate));
        versionLabel.setFont(withWeightAndSize(versionLabel.getFont(), 10, TextAttribute.WEIGHT_REGULAR));
        topPanelVGroup.addComponent(versionLabel);
        topPanelHGroup.addComponent(versionLabel);

        JLabel copyrightLabel = new JLabel(Message.bundle.getString("about.text.copyright"));
        copyrightLabel.setFont(withWeightAndSize(copyrightLabel.getFont(), 10, TextAttribute.WEIGHT_REGULAR));
        topPanelVGroup.addComponent(copyrightLabel);
        topPanelHGroup.addComponent(copyrightLabel);

        contentPanel.add(new JLabel(Message.bundle.getString("about.text.warning")), BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        getContentPane().add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton(Message.bundle.getString("jButton1_Close"));
        buttonPanel.add(closeButton);
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                dispose();
            }
        });
        // Making the close button the default button lets Enter dispose the dialog from anywhere
        // in it.
        getRootPane().setDefaultButton(closeButton);
    }

    /**
     * Copies every attribute of the given font, so family and other settings carry over, then
     * replaces only weight and size. The float parameter is a TextAttribute weight, not a Font
     * style constant. For example, the name label gets its default font at size 18 with
     * WEIGHT_BOLD.
     */
    private static Font withWeightAndSize(Font font, int size, float style) {
        Map<TextAttribute, Object> attributes = new HashMap<TextAttribute, Object>();
        attributes.putAll(font.getAttributes());
        attributes.put(TextAttribute.WEIGHT, style);
        attributes.put(TextAttribute.SIZE, size);
        return Font.getFont(attributes);
    }
}
