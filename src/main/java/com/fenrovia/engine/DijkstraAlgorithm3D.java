/*
 * Runs a shortest-path search over nodes that may sit on different floors or maps, built from
 * planar DijkstraNode values. findPath resets the search fields on every listed node, then
 * repeatedly settles the cheapest reached node found by a linear scan of its queue, and relaxes
 * that node's neighbours using estimateCost as the step weight. Neighbours in transfer regions are
 * admitted or refused according to the static PathRoutingManager.routeMode, which is read during
 * the search. Distances and predecessor links stay on the nodes themselves, so a route is read
 * afterwards by following previous back from the end node, and a later call over the same nodes
 * overwrites them.
 */
package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.List;

/**
 * Dijkstra pathfinding implementation with additional methods.
 */
class DijkstraAlgorithm3D {

    /**
     * The Dijkstra node is for multiple levels of graphing.
     */
    static class Dijkstra3DNode {
        static final double unitWeight = 1.0;
        /**
         * Path cost from the start as set by findPath; -1 means not yet reached, and the search
         * treats it as infinite.
         */
        int distance = -1;
        LocationRegion region = null;
        Dijkstra3DNode previous = null;
        /**
         * Links run one way: the search relaxes only the nodes in this list, so a two-way link
         * needs each node in the other's list.
         */
        public List<Dijkstra3DNode> mNeighborList = new ArrayList<>();
        /**
         * visited marks a node whose distance is settled and is not relaxed again; queued keeps a
         * node from being added to the search list twice.
         */
        boolean visited = false;
        boolean queued = false;

        final int nodeId;
        private final double pixelY;
        private final double pixelX;
        /**
         * Latitude and longitude are worked out once from the source node's pixel position and
         * stored, so later reads do no projection.
         */
        private final double longitude;
        private final double latitude;
        /**
         * Compared in estimateCost to tell whether two nodes belong to the same map.
         */
        final MapDataBase mapDataBase;

        /**
         * Copies identity, pixel position and region from the source node; the search fields start
         * fresh and the neighbour list starts empty, so links must be added separately.
         */
        public Dijkstra3DNode(DijkstraAlgorithm.DijkstraNode dijkstraNode, MapDataBase mapDataBase) {
            this.nodeId = dijkstraNode.id;
            this.pixelY = dijkstraNode.y;
            this.pixelX = dijkstraNode.x;
            this.longitude = dijkstraNode.getLongitude();
            this.latitude = dijkstraNode.getLatitude();
            this.mapDataBase = mapDataBase;
            this.region = dijkstraNode.region;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }
    }

    /**
     * Used to estimate the cost between two points. Returns the Manhattan distance only when both nodes share the
     * same map and each has no region or a "cross" region; otherwise a large fixed cost.
     *
     * @param startNode the starting node
     * @param endNode   the ending node
     * @return distance
     */
    static int estimateCost(DijkstraAlgorithm3D.Dijkstra3DNode startNode, DijkstraAlgorithm3D.Dijkstra3DNode endNode) {
        if (startNode.mapDataBase.description != endNode.mapDataBase.description
                || (startNode.region != null && !"cross".equals(startNode.region.type))
                || (endNode.region != null && !"cross".equals(endNode.region.type))
        ) {
            // Any step between maps, or into or out of a non-cross region, costs this fixed
            // amount, so a route using such a step costs at least 100000.
            return 100000;
        }

        // Example: pixel positions (10, 20) and (13, 16) give 3 + 4 = 7; the cast drops any
        // fractional part of the sum.
        return (int) (Math.abs(startNode.pixelX - endNode.pixelX) + Math.abs(startNode.pixelY - endNode.pixelY));
    }

    /**
     * Perform Dijkstra graph method on a group of points. Transfer regions are only entered when the current
     * route mode allows their kind (stair, escalator, elevator).
     *
     * @param vertexList     a group of vertex to be graphed.
     * @param startVertex    the starting point
     * @param endVertex      the ending point
     * @param stopAtTarget    whether to stop as soon as the end point is reached
     * @return false if not performed, otherwise {@code stopAtTarget}
     */
    static boolean findPath(List<Dijkstra3DNode> vertexList, Dijkstra3DNode startVertex, Dijkstra3DNode endVertex,
                            boolean stopAtTarget) {

        if (vertexList == null || startVertex == null || endVertex == null) {
            return false;
        }

        boolean start = false;
        boolean end = false;

        // Every node is reset so that state from an earlier search does not carry over; only the
        // start gets distance 0.
        for (Dijkstra3DNode vertex : vertexList) {
            if (vertex == startVertex) {
                start = true;
                vertex.distance = 0;
            } else if (vertex == endVertex) {
                end = true;
                vertex.distance = -1;
            } else {
                vertex.distance = -1;
            }
            vertex.queued = false;
            vertex.visited = false;
            vertex.previous = null;
        }

        // Both endpoints must be in the list, matched by identity, or nothing is searched.
        if (!start || !end) {
            return false;
        }

        List<Dijkstra3DNode> q = new ArrayList<>();
        q.add(startVertex);
        // Each pass settles at most one node, so the number of passes is bounded by the list size.
        for (int i = 0; i < vertexList.size(); i++) {
            int min = Integer.MAX_VALUE;
            Dijkstra3DNode minVertex = null;
            // On a tie the node queued earliest wins, because only a strictly smaller distance
            // replaces the current pick.
            for (Dijkstra3DNode vertex : q) {
                if (vertex.distance < min && vertex.distance != -1 && !vertex.visited) {
                    min = vertex.distance;
                    minVertex = vertex;
                }
            }
            if (min == -1) {
                break;
            }

            // No reached node is left unsettled, so the remaining nodes cannot be reached from the
            // start.
            if (minVertex == null) {
                break;
            }

            // Once the end is settled its distance is final, and its previous chain gives the
            // route.
            if (minVertex == endVertex && stopAtTarget) {
                return true;
            }

            for (int j = 0; j < minVertex.mNeighborList.size(); j++) {
                if (!minVertex.mNeighborList.get(j).visited) {

                    boolean skip = false;
                    // don't jump levels unless on stairs, escalator or elevator
                    if (minVertex.mNeighborList.get(j).region != null
                            && minVertex.mNeighborList.get(j).region.type != null
                            && minVertex.mNeighborList.get(j).region.type.equals("transfer")) {

                        boolean useIt = false;

                        // Example: in STAIR_ONLY mode an escalator transfer is refused, while
                        // ELEVATOR_AND_ESCALATOR accepts every subtype except stair; a mode that
                        // matches none of these branches refuses every transfer neighbour.
                        if (PathRoutingManager.routeMode == PathRoutingManager.NORMAL_ROUTING) {
                            useIt = true;
                        } else if (PathRoutingManager.routeMode == PathRoutingManager.STAIR_ONLY) {
                            if (minVertex.mNeighborList.get(j).region.subtype.equals("stair")) {
                                useIt = true;
                            }
                        } else if (PathRoutingManager.routeMode == PathRoutingManager.ESCALATOR_ONLY) {
                            if (minVertex.mNeighborList.get(j).region.subtype.equals("escalator")) {
                                useIt = true;
                            }
                        } else if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_ONLY) {
                            if (minVertex.mNeighborList.get(j).region.subtype.equals("elevator")) {
                                useIt = true;
                            }
                        } else if (PathRoutingManager.routeMode == PathRoutingManager.ELEVATOR_AND_ESCALATOR) {
                            if (!minVertex.mNeighborList.get(j).region.subtype.equals("stair")) {
                                useIt = true;
                            }
                        }

                        if (useIt) {
                            // Even an allowed transfer is refused when the current node is itself
                            // in a transfer region on a different floor, unless the neighbour's
                            // goToList contains the current region's self value.
                            skip = minVertex.region != null && minVertex.region.type != null && minVertex.region.type.equals("transfer")
                                    && minVertex.region.getFloorNumber() != minVertex.mNeighborList.get(j).region.getFloorNumber()
                                    && !(minVertex.mNeighborList.get(j).region.goToList.contains(minVertex.region.self));
                        } else {
                            skip = true;
                        }
                    }
                    if (!skip) {
                        // Example: a settled distance of 50 plus a cost of 7 gives 57, which
                        // replaces a neighbour distance of 60 and points that neighbour's previous
                        // at this node.
                        int nextDist = minVertex.distance + estimateCost(minVertex, minVertex.mNeighborList.get(j));
                        if (minVertex.mNeighborList.get(j).distance == -1 || nextDist < minVertex.mNeighborList.get(j).distance) {
                            minVertex.mNeighborList.get(j).distance = nextDist;
                            minVertex.mNeighborList.get(j).previous = minVertex;
                            // A node whose distance drops again is not added to q a second time;
                            // the scan reads its new distance from the node anyway.
                            if (!minVertex.mNeighborList.get(j).queued) {
                                minVertex.mNeighborList.get(j).queued = true;
                                q.add(minVertex.mNeighborList.get(j));
                            }
                        }
                    }
                }
            }
            // From here on, later scans and relaxations ignore this node.
            minVertex.visited = true;
        }
        // Reached when the passes end without returning early; the distances and previous links
        // set so far remain on the nodes.
        return stopAtTarget;
    }
}
