/*
 * Helpers for Storm scheduling that map a component name to its executors, map those executors to
 * the worker slots of the topology's current assignment, and map those slots to distinct host
 * names. needdocustomSchedule chains these lookups into a flag for a component and a given host.
 * freeAssignment releases every slot of an assignment back to the cluster. All state comes from
 * the Cluster, Topologies and TopologyDetails passed in; the class keeps no fields.
 */
package com.nokia.sai.stream.core.framework.scheduler;

import backtype.storm.scheduler.Cluster;
import backtype.storm.scheduler.ExecutorDetails;
import backtype.storm.scheduler.SchedulerAssignment;
import backtype.storm.scheduler.Topologies;
import backtype.storm.scheduler.TopologyDetails;
import backtype.storm.scheduler.WorkerSlot;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MyScheduler {
    /**
     * Scans the topology's executor-to-component map and keeps the executors whose component name
     * equals ExecutorNames; the order follows the map's key set, and an unknown name gives an
     * empty list.
     */
    private ArrayList<ExecutorDetails> getExecutorByName(TopologyDetails topology, String ExecutorNames) {
        ArrayList<ExecutorDetails> re = new ArrayList<ExecutorDetails>();
        TopologyDetails TempTP = topology;
        Map<ExecutorDetails, String> temMap = TempTP.getExecutorToComponent();
        Set<ExecutorDetails> keyS = temMap.keySet();
        String ComName = null;
        for (ExecutorDetails temp : keyS) {
            ComName = temMap.get(temp);
            if (ComName.equals(ExecutorNames)) {
                re.add(temp);
            }
        }

        return re;
    }

    /**
     * Returns one entry per executor, in the order of Edlist, each looked up in the assignment's
     * executor-to-slot map; executors sharing a slot give repeated entries.
     */
    private ArrayList<WorkerSlot> getslotByEx(SchedulerAssignment currentAssignment,
            ArrayList<ExecutorDetails> Edlist) {
        ArrayList<WorkerSlot> re = new ArrayList<WorkerSlot>();

        Map<ExecutorDetails, WorkerSlot> tempEw = currentAssignment.getExecutorToSlot();

        WorkerSlot tempWorkSlot = null;
        for (ExecutorDetails temp : Edlist) {

            tempWorkSlot = tempEw.get(temp);

            re.add(tempWorkSlot);

        }

        return re;
    }

    /**
     * Resolves each slot's node id to a host through the cluster and keeps each host once, in
     * first-seen order; contains is a linear scan, so the cost grows quadratically with the number
     * of hosts.
     */
    private ArrayList<String> getHostName(ArrayList<WorkerSlot> wSlotAlist, Cluster cluster) {
        ArrayList<String> AlHostName = new ArrayList<String>();
        String tmp;
        String HostName;
        for (WorkerSlot wSlot : wSlotAlist) {
            tmp = wSlot.getNodeId();
            HostName = cluster.getHost(tmp);
            if (!AlHostName.contains(HostName)) {
                AlHostName.add(HostName);
            }
        }
        return AlHostName;
    }

    /**
     * Returns -1 when the cluster gives no needs-scheduling map or the topology has no current
     * assignment, and 1 when the component still has executors awaiting scheduling; otherwise the
     * flag comes from the component's assigned hosts.
     */
    private int needdocustomSchedule(String topologyName, String ComName, String HostName, Cluster cluster,
            Topologies topologies) {

        int flag = -1;
        Map<String, List<ExecutorDetails>> componentToExecutors = cluster
                .getNeedsSchedulingComponentToExecutors(topologies.getByName(topologyName));
        if (componentToExecutors == null) {
            System.out.println("currentAssignment is null!!!");
            return flag;
        }
        if (componentToExecutors.containsKey(ComName)) {
            flag = 1;
        } else {
            TopologyDetails topologyss = topologies.getByName(topologyName);
            ArrayList<ExecutorDetails> tempEname = getExecutorByName(topologyss, ComName);

            SchedulerAssignment currentAssignment = cluster.getAssignmentById(topologies.getByName(topologyName)
                    .getId());
            if (currentAssignment != null) {
                ArrayList<WorkerSlot> alistWs = getslotByEx(currentAssignment, tempEname);
                ArrayList<String> AlistHostName = getHostName(alistWs, cluster);
                // Each host overwrites flag, so the result reflects only the last host in the
                // list: with hosts [h1, h2] and HostName h1 the flag ends at 1, and with [h2, h1]
                // it ends at 0; an empty host list leaves -1.
                for (String tempStr : AlistHostName) {
                    if (tempStr.equals(HostName)) {
                        flag = 0;
                        continue;
                    }
                    flag = 1;
                }
            }
        }
        return flag;
    }

    /**
     * Frees each slot of the assignment through a new WorkerSlot carrying the same node id and
     * port.
     */
    private void freeAssignment(SchedulerAssignment currentAssignment, Cluster cluster) {

        Set<WorkerSlot> tempws = currentAssignment.getSlots();
        for (WorkerSlot temp : tempws) {
            cluster.freeSlot(new WorkerSlot(temp.getNodeId(), temp.getPort()));
        }
    }
}
