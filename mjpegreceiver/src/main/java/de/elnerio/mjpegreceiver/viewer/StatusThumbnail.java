/*
 * Shows a row of four toggle image buttons, one per video input. Each button carries that input's
 * thumbnail and name, and the button selection persists across runs. Clicking a button sends a
 * command that makes the current output take that input as its source. Each button subscribes to
 * its input's "vidName" and to the current output's "inSrc", and on every notification it re-reads
 * both objects. It turns on the "onair" state when the output's source equals the button's index.
 * Objects are looked up through the shared CreatorObj by the control receiver's connection index,
 * and setOutput moves all subscriptions to another output.
 */
package de.elnerio.mjpegreceiver.viewer;

import de.elnerio.avsbox.Common.CmdBuildAndSend;
import de.elnerio.avsbox.network.ControlReceiver;
import de.elnerio.avsbox.network.ThumbnailReceiver;
import de.elnerio.avsbox.objects.CreatorObj;
import de.elnerio.avsbox.objects.InputObj;
import de.elnerio.avsbox.objects.OutputObj;
import de.elnerio.mjpegreceiver.twlExtend.ToggleImageButton;
import de.matthiasmann.twl.DialogLayout;
import de.matthiasmann.twl.model.IntegerModel;
import de.matthiasmann.twl.model.OptionBooleanModel;
import de.matthiasmann.twl.model.PersistentIntegerModel;
import de.matthiasmann.twl.renderer.AnimationState;
import de.matthiasmann.twl.renderer.Image;

import java.util.prefs.Preferences;

public class StatusThumbnail extends DialogLayout {

    /**
     * Klasse für die Buttons
     */
    class InputButton extends ToggleImageButton {

        InputButton(OptionBooleanModel model, int idx) {
            super(model);
            index = idx;
            // The output field is read at click time, so the command always targets the output
            // most recently set through setOutput.
            addCallback(new Runnable() {
                @Override
                public void run() {
                    CmdBuildAndSend.getInstance().send("vOutput", output, "vaSrc", index, false);
                }
            });
        }

        @Override
        public void updateView() {
            final InputObj obj = (InputObj) CreatorObj.getInstance().getObject(controlRec.getConIdx(), "vInput", index);
            // The input may not exist yet for this connection. In that case the button keeps its
            // current text and state.
            if (obj == null) {
                return;
            }
            this.setText(obj.getVideoName());
            final OutputObj out0 = (OutputObj) CreatorObj.getInstance().getObject(controlRec.getConIdx(), "vOutput", output);
            if (out0 == null) {
                return;
            }

            // For example, if the output's source is 2, button 2 goes on air and buttons 0, 1 and
            // 3 go off.
            if (out0.getSourceVideo() == index) {
                this.getAnimationState().setAnimationState(STATE_ONAIR, true);
            } else {
                this.getAnimationState().setAnimationState(STATE_ONAIR, false);
            }

        }

        /**
         * Any notification simply re-reads the input name and the output source.
         */
        @Override
        public void trigger() {
            updateView();
        }
    }

    /**
     * *************************************************************************
     * Variablendeklarationen
     */
    private static final String inputButtonThemes[] = {"input1", "input2", "input3", "input4"};
    private final InputButton[] inputButtons;
    private ThumbnailReceiver thumbrec;
    private ControlReceiver controlRec;
    /**
     * Index of the output whose source the buttons display and change; it starts at 0.
     */
    private int output;

    /**
     * persisted selection of the input buttons
     */
    private final IntegerModel inputSelection;
    /**
     * Animation state the theme can style to mark the input that currently feeds the output.
     */
    public static final AnimationState.StateKey STATE_ONAIR = AnimationState.StateKey.get("onair");

    /**
     * thumbnail size
     *
     */
    public static final int WIDTH = 320;
    /**
     * Thumbnails are requested from the receiver at this size.
     */
    public static final int HEIGHT = 180;

    public StatusThumbnail(final ControlReceiver rec) {
        if (rec == null) {
            throw new NullPointerException("rec");
        }
        controlRec = rec;
        output = 0;

        // Persisted under "persiSelPreBut" with range 0..65535 and default 1, so the second button
        // is selected on first run.
        inputSelection = new PersistentIntegerModel(Preferences.userNodeForPackage(StatusThumbnail.class), "persiSelPreBut", 0, 65535, 1);

        // init the send object
        CmdBuildAndSend cmd = CmdBuildAndSend.getInstance();
        // The shared sender is initialised with the control receiver before any button callback
        // can send.
        cmd.initObject(rec);

        // ImageButton für Inputs
        inputButtons = new InputButton[inputButtonThemes.length];
        for (int i = 0; i < inputButtonThemes.length; i++) {
            // Each button is bound to inputSelection with its own index, so only one can be on at
            // a time.
            inputButtons[i] = new InputButton(new OptionBooleanModel(inputSelection, i), i);
            inputButtons[i].setTheme(inputButtonThemes[i]);	// mit Keyname im Theme verbinden --> Style anpassen
            inputButtons[i].setText("Video");
        }

        // Objects that do not exist yet are skipped here; a later call, such as one from
        // setOutput, subscribes them.
        subscribeToVid();

        // The row starts with a 3-pixel negative gap and ends with a gap that takes the spare
        // width.
        final Group preGrpH = createSequentialGroup().addGap(-3).addWidgets(inputButtons).addGap();
        final Group preGrpV = createSequentialGroup().addGroups(createParallelGroup(inputButtons));

        this.setHorizontalGroup(this.createParallelGroup(preGrpH));
        this.setVerticalGroup(this.createSequentialGroup(preGrpV));
    }

    public final void subscribeToVid() {
        for (int i = 0; i < inputButtonThemes.length; i++) {
            if (i < 4) {
                final InputObj inp = (InputObj) CreatorObj.getInstance().getObject(controlRec.getConIdx(), "vInput", i);
                final OutputObj out0 = (OutputObj) CreatorObj.getInstance().getObject(controlRec.getConIdx(), "vOutput", output);
                // If either object is missing, both subscriptions for this button are skipped and
                // the view is not refreshed.
                if ((out0 == null) || (inp == null)) {
                    continue;
                }

                inp.subscribe("vidName", inputButtons[i]);
                // update Output on Video changes 
                out0.subscribe("inSrc", inputButtons[i]);
                inputButtons[i].updateView();
            }
        }

    }

    public final void unsubscribeToVid() {
        for (int i = 0; i < inputButtonThemes.length; i++) {
            if (i < 4) {
                final InputObj inp = (InputObj) CreatorObj.getInstance().getObject(controlRec.getConIdx(), "vInput", i);

                if (inp != null) {
                    // Each unsubscribe is guarded on its own, so a missing input does not stop the
                    // output listener from being removed.
                    inp.unsubscribe("vidName", inputButtons[i]);
                }
                final OutputObj out = (OutputObj) CreatorObj.getInstance().getObject(controlRec.getConIdx(), "vOutput", output);
                if (out != null) {
                    out.unsubscribe("inSrc", inputButtons[i]);
                }
            }
        }
    }

    /**
     * Sends a "readAll" request for each of the four inputs and for the current output.
     */
    public final void connctedAndRead() {
        System.out.println("connctedAndRead");
        for (int i = 0; i < inputButtonThemes.length; i++) {
            if (i < 4) {
                CmdBuildAndSend.getInstance().send("vInput", i, "readAll", 0, true);
                CmdBuildAndSend.getInstance().send("vOutput", output, "readAll", 0, true);
            }
        }
    }

    /**
     * Takes the thumbnail receiver and hands each input button its thumbnail image.
     */
    public void addJpgListener(final ThumbnailReceiver tr) {
        if (tr == null) {
            throw new NullPointerException("tr");
        }
        this.thumbrec = tr;
        // Covers the four buttons. setJpg also stores the index i, which equals the index the
        // button already received in its constructor.
        for (int i = 0; i < 4; i++) {
            final Image thumbnail = tr.getThumbnailImageWithSize(i, WIDTH, HEIGHT);
            inputButtons[i].setJpg(thumbnail, i);
        }
    }

    /**
     * Unsubscribes before changing output so the old output's listeners are removed.
     */
    public final void setOutput(int out) {
        // For example, going from output 0 to 1 removes the listeners from output 0's "inSrc",
        // adds them to output 1's, and refreshes the on-air state against output 1.
        unsubscribeToVid();
        this.output = out;
        subscribeToVid();
    }

}
