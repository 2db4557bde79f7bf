/*
 * Shows receive statistics as a grid of labels (packets lost, partial frames, frames lost and a
 * mode text) beside a graph of recent JPEG sizes. It computes nothing itself: callers push each
 * value through the setter and update methods, and recordJPEGSize appends a point to the graph.
 */
package de.elnerio.mjpegreceiver.viewer;

import de.matthiasmann.twl.DialogLayout;
import de.matthiasmann.twl.Graph;
import de.matthiasmann.twl.Label;
import de.matthiasmann.twl.model.SimpleGraphLineModel;
import de.matthiasmann.twl.model.SimpleGraphModel;

public class StatusDisplay extends DialogLayout {

    private final IntLabel lPacketsLost = new IntLabel();
    private final IntLabel lPartialFrames = new IntLabel();
    private final IntLabel lFramesLost = new IntLabel();
    private final Label lMode = new Label();
    private final SimpleGraphLineModel imgSizeModel;
    private final Graph imgSizeGraph;

    public StatusDisplay() {
        // The graph line keeps 100 points on a scale from 0 to 1048576, so it shows the last 100
        // recorded sizes.
        imgSizeModel = new SimpleGraphLineModel("size", 100, 0, 1048576);
        imgSizeGraph = new Graph(new SimpleGraphModel(imgSizeModel));

        Label llPacketsLost = new Label("Packets lost:");
        Label llPartialFrames = new Label("Partial frames:");
        Label llFramesLost = new Label("Frames lost:");
        Label llMode = new Label("Mode:");
        DialogLayout lLayout = new DialogLayout();
        lLayout.setTheme("labels");
        // Captions form the left column and values the right. The vertical groups pair each
        // caption with its value on one row.
        lLayout.setHorizontalGroup(lLayout.createSequentialGroup()
                .addGroup(lLayout.createParallelGroup(llPacketsLost, llPartialFrames, llFramesLost, llMode))
                .addGroup(lLayout.createParallelGroup(lPacketsLost, lPartialFrames, lFramesLost, lMode)));
        lLayout.setVerticalGroup(lLayout.createSequentialGroup()
                .addGroup(lLayout.createParallelGroup(llPacketsLost, lPacketsLost))
                .addGroup(lLayout.createParallelGroup(llPartialFrames, lPartialFrames))
                .addGroup(lLayout.createParallelGroup(llFramesLost, lFramesLost))
                .addGroup(lLayout.createParallelGroup(llMode, lMode)));

        // The trailing gaps take the spare width and height, which keeps the graph and the label
        // grid at the top left.
        setHorizontalGroup(createSequentialGroup()
                .addWidget(imgSizeGraph)
                .addWidget(lLayout)
                .addGap());
        setVerticalGroup(createParallelGroup()
                .addGroup(createSequentialGroup().addWidget(lLayout).addGap())
                .addGroup(createSequentialGroup().addWidget(imgSizeGraph).addGap()));
    }

    public void setModeText(String mode) {
        lMode.setText(mode);
    }

    public void updatePacketsLost(int packetsLost) {
        lPacketsLost.setValue(packetsLost);
    }

    public void updatePartialFrames(int partialFrames) {
        lPartialFrames.setValue(partialFrames);
    }

    public void updateFramesLost(int framesLost) {
        lFramesLost.setValue(framesLost);
    }

    public void recordJPEGSize(int jpegSize) {
        imgSizeModel.addPoint(jpegSize);
    }

    /**
     * Caches the shown number and calls setText only when it changes, so repeated equal updates
     * leave the label alone. The initial text "0" matches the default value 0.
     */
    static class IntLabel extends Label {

        private int value;

        IntLabel() {
            super("0");
            setTheme("label");
        }

        public void setValue(int value) {
            if (this.value != value) {
                this.value = value;
                setText(Integer.toString(value));
            }
        }
    }
}
