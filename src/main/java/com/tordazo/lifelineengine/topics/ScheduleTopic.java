package com.tordazo.lifelineengine.topics;

import com.tordazo.lifelineengine.data.SequenceNode;

import java.util.ArrayList;

/**
 * The nodes a waypoint trigger just added, for notification scheduling.
 */
public class ScheduleTopic {
    public final ArrayList<SequenceNode> sequenceNodes;

    public ScheduleTopic(ArrayList<SequenceNode> sequenceNodes) {
        this.sequenceNodes = sequenceNodes;
    }
}
