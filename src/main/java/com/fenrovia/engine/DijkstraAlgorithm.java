package com.fenrovia.engine;

import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

/**
 * Dijkstra pathfinding implementation with additional methods.
 */
class DijkstraAlgorithm {

    /**
     * A graph node stored in pixel coordinates at zoom level 22.
     */
    static class DijkstraNode {
        /**
         * Every node keeps mutable search state (distance, previous, visited, queued), so one
         * graph supports only one search at a time.
         */
        static final double unitWeight = 1.0;
        /**
         * -1 marks "not yet reached". Distances are otherwise non-negative sums of integer edge
         * costs.
         */
        int distance = -1;
        LocationRegion region = null;
        DijkstraNode previous = null;
        public List<DijkstraNode> mNeighborList = new ArrayList<>();
        boolean visited = false;
        boolean queued = false;

        public final int id;
        public final double y;
        public final double x;

        public DijkstraNode(int id, double longitude, double latitude) {
            this.id = id;
            // Coordinates are stored as pixels at zoom 22, so edge costs are measured in those
            // pixels and not in metres.
            this.y = MercatorProjection.latitudeToPixelY(latitude, (byte) 22);
            this.x = MercatorProjection.longitudeToPixelX(longitude, (byte) 22);
        }

        public double getLatitude() {
            return MercatorProjection.pixelYToLatitude(y, (byte) 22);
        }

        public double getLongitude() {
            return MercatorProjection.pixelXToLongitude(x, (byte) 22);
        }
    }

    /**
     * Used to get the Manhattan distance between two points.
     *
     * @param startNode the starting node
     * @param endNode   the ending node
     * @return distance
     */
    static int manhattanDistance(DijkstraAlgorithm.DijkstraNode startNode, DijkstraAlgorithm.DijkstraNode endNode) {
        // Truncated to int after summing. For dx=1.7 and dy=2.6 the cost is 4, and short edges may
        // cost 0.
        return (int) (Math.abs(startNode.x - endNode.x) + Math.abs(startNode.y - endNode.y));
    }

    /**
     * Perform Dijkstra graph method on a group of points.
     *
     * @param vertexList     a group of vertex to be graphed.
     * @param startVertex    the starting point
     * @param endVertex      the ending point
     * @param stopAtTarget    whether to stop as soon as the end point is reached
     * @return false if not performed, otherwise {@code stopAtTarget}
     */
    static boolean findPath(List<DijkstraNode> vertexList, DijkstraNode startVertex, DijkstraNode endVertex,
                            boolean stopAtTarget) {

        if (vertexList == null || startVertex == null || endVertex == null) {
            return false;
        }

        boolean start = false;
        boolean end = false;

        // Resets the search state of every listed vertex, so a previous search cannot leak
        // distances or predecessors into this one. Start and end are found by reference identity,
        // not by id.
        for (DijkstraNode vertex : vertexList) {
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

        // Both endpoints must be members of vertexList, or nothing is searched.
        if (!start || !end) {
            return false;
        }

        // An unsorted list is scanned linearly for the minimum on each round, so each round costs
        // O(queued nodes). Settled nodes stay in the list and are filtered out by visited.
        List<DijkstraNode> q = new ArrayList<>();
        q.add(startVertex);
        // Each round settles at most one vertex, so vertexList.size() rounds are enough to settle
        // every reachable vertex.
        for (int i = 0; i < vertexList.size(); i++) {
            int min = Integer.MAX_VALUE;
            DijkstraNode minVertex = null;
            for (DijkstraNode vertex : q) {
                if (vertex.distance < min && vertex.distance != -1 && !vertex.visited) {
                    min = vertex.distance;
                    minVertex = vertex;
                }
            }
            if (min == -1) {
                break;
            }

            if (minVertex == null) {
                break;
            }

            // Stopping here leaves previous links from end back to start, which is how the route
            // is read out.
            if (minVertex == endVertex && stopAtTarget) {
                return true;
            }

            for (int j = 0; j < minVertex.mNeighborList.size(); j++) {
                if (!minVertex.mNeighborList.get(j).visited) {
                    int nextDist = minVertex.distance + manhattanDistance(minVertex, minVertex.mNeighborList.get(j));
                    // Relaxation keeps the smaller tentative cost and records the predecessor.
                    // queued keeps a vertex from being added to q twice.
                    if (minVertex.mNeighborList.get(j).distance == -1 || nextDist < minVertex.mNeighborList.get(j).distance) {
                        minVertex.mNeighborList.get(j).distance = nextDist;
                        minVertex.mNeighborList.get(j).previous = minVertex;
                        if (!minVertex.mNeighborList.get(j).queued) {
                            minVertex.mNeighborList.get(j).queued = true;
                            q.add(minVertex.mNeighborList.get(j));
                        }
                    }
                }
            }
            minVertex.visited = true;
        }
        return stopAtTarget;
    }
}
