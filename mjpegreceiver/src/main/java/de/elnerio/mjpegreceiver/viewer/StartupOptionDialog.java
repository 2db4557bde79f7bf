/*
 * Builds the startup dialog that collects a remote IP and a channel, both kept in user
 * preferences, plus the choice of software or an OpenCL device for IDCT. The constructor lays out
 * only the Software option and a "Check OpenCL" button. Pressing that button runs checkOpenCL,
 * which enumerates devices and rebuilds every child and layout group with one option per device,
 * grouped under platform labels. It then resizes the surrounding popup. One integer model is
 * shared by all option buttons: 0 means software and i+1 means openCL.get(i), and
 * getSelectedOpenCL maps the value back.
 */
package de.elnerio.mjpegreceiver.viewer;

import de.elnerio.mjpegreceiver.opencl.IDCTOpenCL;
import de.matthiasmann.twl.Button;
import de.matthiasmann.twl.DialogLayout;
import de.matthiasmann.twl.EditField;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.PopupWindow;
import de.matthiasmann.twl.ToggleButton;
import de.matthiasmann.twl.Widget;
import de.matthiasmann.twl.model.BooleanModel;
import de.matthiasmann.twl.model.IntegerModel;
import de.matthiasmann.twl.model.OptionBooleanModel;
import de.matthiasmann.twl.model.PersistentIntegerModel;
import de.matthiasmann.twl.model.PersistentStringModel;
import de.matthiasmann.twl.model.SimpleIntegerModel;

import java.util.ArrayList;
import java.util.prefs.Preferences;

import org.lwjgl.opencl.CLPlatform;

public class StartupOptionDialog extends DialogLayout {

    private final PersistentStringModel remoteIPModel;
    private final PersistentIntegerModel channelModel;

    private final Label remoteIPLabel;
    private final EditField remoteIPEditField;

    private final Label channelLabel;
    private final Widget[] channelWidgets;

    private final Label hwAccelerationLabel;
    private final IntegerModel selected;

    /**
     * Stays null until checkOpenCL runs. Until then only the Software button exists, so the
     * selection is 0 and this list is never read.
     */
    private ArrayList<IDCTOpenCL> openCL;

    public StartupOptionDialog() {
        Preferences preferences = Preferences.userNodeForPackage(StartupOptionDialog.class);
        // Stored under the key "remoteIP", with the given address as the default on first run.
        remoteIPModel = new PersistentStringModel(preferences, "remoteIP", "192.168.123.73");
        // The channel is persisted and limited to 5..8, with 5 as the default. CH_MIN and CH_MAX
        // are compile-time constants, so they can be used here even though they are declared
        // further down.
        channelModel = new PersistentIntegerModel(preferences, "channel", CH_MIN, CH_MAX, 5);

        // The device choice is not persisted, so it always starts at 0 (software).
        selected = new SimpleIntegerModel(0, Integer.MAX_VALUE, 0);

        remoteIPEditField = new EditField();
        remoteIPEditField.setModel(remoteIPModel);

        channelLabel = new Label("Channel:");

        // Each button is bound through OptionBooleanModel to channelModel. Pressing it stores its
        // number, and only the button matching the stored channel shows as on.
        channelWidgets = new Widget[]{
            createChannelButton(5),
            createChannelButton(6),
            createChannelButton(7),
            createChannelButton(8)
        };

        remoteIPLabel = new Label("Remote IP:");
        remoteIPLabel.setLabelFor(remoteIPEditField);

        hwAccelerationLabel = new Label("Select HW acceleration:");

        // The horizontal group is parallel and the vertical one is sequential, which stacks the
        // device options in a single column.
        Group hList = createParallelGroup();
        Group vList = createSequentialGroup();

        createOption(hList, vList, 0, "Software");

        Button btnCheckOpenCL = new Button("Check OpenCL");
        btnCheckOpenCL.addCallback(new Runnable() {
            @Override
            public void run() {
                StartupOptionDialog.this.checkOpenCL();
            }
        });
        hList.addWidget(btnCheckOpenCL);
        vList.addWidget(btnCheckOpenCL);

        Group[] hvConnect = createConnectOptions();

        setHorizontalGroup(createParallelGroup()
                .addGroup(hvConnect[0])
                .addWidget(hwAccelerationLabel)
                .addGroup(hList));
        // The negative gap pulls the acceleration label 3 pixels up toward the connection rows.
        setVerticalGroup(createSequentialGroup()
                .addGroup(hvConnect[1])
                .addGap(-3)
                .addWidget(hwAccelerationLabel)
                .addGroup(vList));
    }

    /**
     * Builds fresh groups on every call, because checkOpenCL discards the whole layout and places
     * the same label and field instances again. Element 0 puts a column of labels beside a column
     * of controls; element 1 stacks the IP row above the channel row.
     */
    private Group[] createConnectOptions() {
        Group hLabels = createParallelGroup(remoteIPLabel, channelLabel);
        Group hControls = createParallelGroup()
                .addWidget(remoteIPEditField)
                .addGroup(createSequentialGroup(channelWidgets).addGap());
        Group vGroup = createSequentialGroup()
                .addGroup(createParallelGroup(remoteIPLabel, remoteIPEditField))
                .addGroup(createParallelGroup(channelWidgets).addWidget(channelLabel));
        return new Group[]{
            createSequentialGroup(hLabels, hControls),
            vGroup
        };
    }

    void checkOpenCL() {
        openCL = IDCTOpenCL.enumerate();
        // A device selected in an earlier scan may be gone now; software is selected instead.
        if (selected.getValue() > openCL.size()) {
            selected.setValue(0);
        }

        // Clears the previous option buttons and platform labels, so a rescan does not stack new
        // rows on top of the old ones.
        removeAllChildren();

        Group hList = createParallelGroup();
        Group vList = createSequentialGroup();

        createOption(hList, vList, 0, "Software");

        if (openCL.isEmpty()) {
            Label l = new Label("No OpenCL acceleration available");
            hList.addWidget(l);
            vList.addWidget(l);
        } else {
            CLPlatform platform = null;
            int n = openCL.size();
            for (int i = 0; i < n; i++) {
                IDCTOpenCL ocl = openCL.get(i);
                // A platform label is inserted whenever the platform changes from the previous
                // entry, compared by reference. For devices A(p1), B(p1), C(p2), the list becomes
                // p1:, A, B, p2:, C.
                if (ocl.getPlatform() != platform) {
                    platform = ocl.getPlatform();
                    createPlatformLabel(hList, vList, ocl);
                }
                // The id is i+1 because 0 is reserved for software.
                createOption(hList, vList, i + 1, ocl.getDeviceName());
            }
        }

        Group[] hvConnect = createConnectOptions();

        setHorizontalGroup(createParallelGroup()
                .addGroup(hvConnect[0])
                .addWidget(hwAccelerationLabel)
                .addGroup(hList));
        setVerticalGroup(createSequentialGroup()
                .addGroup(hvConnect[1])
                .addGap(-3)
                .addWidget(hwAccelerationLabel)
                .addGroup(vList));

        // The device list can grow or shrink, so the enclosing popup is resized and, if needed,
        // moved back into view.
        adjustPopupWindow(this);
    }

    /**
     * Returns null for software. checkOpenCL resets an index that a rescan left past the end of
     * openCL.
     */
    public IDCTOpenCL getSelectedOpenCL() {
        int idx = selected.getValue();
        if (idx > 0) {
            return openCL.get(idx - 1);
        }
        return null;
    }

    public String getIP() {
        return remoteIPModel.getValue();
    }

    public int getSelectedChannel() {
        return channelModel.getValue();
    }

    private static final int CH_MIN = 5;
    private static final int CH_MAX = 8;

    /**
     * Each button is themed as a radio button and sets channelModel to ch when pressed.
     */
    private ToggleButton createChannelButton(final int ch) {
        ToggleButton btn = new ToggleButton(new OptionBooleanModel(channelModel, ch));
        btn.setText(Integer.toString(ch));
        btn.setTheme("radiobutton");
        return btn;
    }

    private ToggleButton createScaleButton(String text, BooleanModel model) {
        ToggleButton btn = new ToggleButton(text);
        btn.setModel(model);
        btn.setTheme("checkbox");
        return btn;
    }

    /**
     * Every option shares the selected model. OptionBooleanModel reports true only when the model
     * equals id, so exactly one option appears active.
     */
    private void createOption(Group hList, Group vList, final int id, String text) {
        ToggleButton btn = new ToggleButton(new OptionBooleanModel(selected, id));
        btn.setText(text);
        btn.setTheme("deviceButton");
        hList.addWidget(btn);
        vList.addWidget(btn);
    }

    private void createPlatformLabel(Group hList, Group vList, IDCTOpenCL ocl) {
        Label l = new Label(ocl.getPlatformName() + ":");
        l.setTheme("platformLabel");
        hList.addWidget(l);
        // A themed "platform" gap separates each platform block from the row above it.
        vList.addGap("platform");
        vList.addWidget(l);
    }

    /**
     * Walks up from w, starting with w itself, to the first PopupWindow and stops there; if there
     * is none, nothing happens. That popup is resized to its preferred size. If it now sticks out
     * past its parent's inner bottom or right edge, it is centred. Math.max(0, ...) pins it to the
     * parent's inner top or left edge when it is bigger than the parent. For example, a 900-wide
     * popup in an 800-wide parent gets x = innerX.
     */
    public static void adjustPopupWindow(Widget w) {
        do {
            if (w instanceof PopupWindow) {
                w.adjustSize();
                Widget p = w.getParent();
                if (p != null) {
                    // center the popup in its parent if it no longer fits
                    if (w.getBottom() > p.getInnerBottom()
                            || w.getRight() > p.getInnerRight()) {
                        w.setPosition(
                                p.getInnerX() + Math.max(0, (p.getInnerWidth() - w.getWidth()) / 2),
                                p.getInnerY() + Math.max(0, (p.getInnerHeight() - w.getHeight()) / 2));
                    }
                }
                break;
            }
            w = w.getParent();
        } while (w != null);
    }
}
