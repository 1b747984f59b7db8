package com.fenrovia.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class ClusterFilter {
	List<Node> nodes = new ArrayList<Node>();
	private SAILSLocationManager locationManager = null;
	private float radius = 1.0f;
	private int minPoints = 3;
	
	ClusterFilter(final SAILSLocationManager locationManager) {
		this.locationManager = locationManager;
	}
	
	/**
	 * Returns all neighbors in a certain radius to location.
	 * @param location The position on which to search.
	 * @return Returns a list of neighbors.
	 */
	private List<Node> neighborsOf(final Node location) {
		List<Node> result = new ArrayList<Node>();
		for (Node loc : nodes) {
			if (locationManager.distanceInMeters(location.lon, location.lat, loc.lon, loc.lat) <= radius) {
				// Keeps result ordered by node index. The node itself is included, since its
				// distance to itself is 0.
				int p = Collections.binarySearch(result, loc);
				if (p < 0) {
					result.add(-p - 1, loc);
				}
			}
		}
		return result;
	}
	
	/**
	 * Neighbors of core points get the cluster id and join the list, so the whole density-connected
	 * set is expanded here.
	 */
	private void expandCluster(final Node location, final List<Node> cluster, final int clusterIndex) {
		location.setClusterId(clusterIndex);

		for (int i = 0; i < cluster.size(); i++) {
			Node cluster_element = cluster.get(i);
			if (!cluster_element.visited) {
				cluster_element.visited = true;
				List<Node> cluster_element_neighbors = neighborsOf(cluster_element);
				if (cluster_element_neighbors.size() >= minPoints) {
					for (Node cluster_element_neighbor : cluster_element_neighbors) {
						// Both unassigned (0) and noise (-1) are ≤ 0, so noise points can still
						// join a cluster as border points.
						if (cluster_element_neighbor.clusterId <= 0) {
							cluster_element_neighbor.setClusterId(clusterIndex);
							cluster.add(cluster_element_neighbor);
						}
					}
				}
			}
			if (cluster_element.clusterId <= 0) {
				cluster_element.setClusterId(clusterIndex);
			}
		}
	}
	
	float getRadius() {
		return radius;
	}
	
	void loadNodes(final List<GeoFingerPrint.FingerPrintInfo> locations) {
		// Replaces earlier nodes. Indices follow input order from 0.
		nodes.clear();
		int i = 0;
		
		for (GeoFingerPrint.FingerPrintInfo loc : locations) {
			Node node = new Node(loc.lon, loc.lat, i);
			node.fingerPrints = loc.neighbors;
			nodes.add(node);
			i++;
		}
	}
	
	List<Node> getLargestClusterNodes() {
		List<Node> result = new ArrayList<Node>();
		
		// Picks the nodes of the cluster with the most nodes; on a tie, of the one created last.
		// An empty node list returns Integer.MAX_VALUE, which no node carries.
		int largestId = clusterize();
		List<Node> tmpNodes = getNodes();
		for (Node candidate : tmpNodes) {
			int size = 0, largest = 0;
			for (Node node : tmpNodes) {
				if (node.clusterId == candidate.clusterId) size++;
				if (node.clusterId == largestId) largest++;
			}
			if (candidate.clusterId > 0 && size > largest) largestId = candidate.clusterId;
		}
		for (Node node : tmpNodes) {
			if (node.clusterId == largestId) {
				result.add(node);
			}
		}
		return result;
	}

	void estimateRadius(final List<GeoFingerPrint.FingerPrintInfo> locations) {
		List<GeoFingerPrint> neighbors = null;
		int maxCount = -2147483647;
		int count = 0;
		
		for (GeoFingerPrint.FingerPrintInfo loc1 : locations) {
			count = 0;
			for (GeoFingerPrint.FingerPrintInfo loc2 : locations) {
				// Lists are compared by reference, not content.
				if (loc1.neighbors == loc2.neighbors) {
					count++;
				}
			}
			if (count > maxCount) {
				maxCount = count;
				neighbors = loc1.neighbors;
			}
		}
		if (neighbors != null) { 
			double beginLon = neighbors.get(0).longitude;
			double beginLat = neighbors.get(0).latitude;
			double endLon = neighbors.get(neighbors.size() - 1).longitude;
			double endLat = neighbors.get(neighbors.size() - 1).latitude;
			// Average spacing of the most shared fingerprint list, times minPoints + 1. For
			// example, 12 m over 6 fingerprints gives 12 / 6 * 4 = 8.
			radius = (float) Math.round(locationManager.distanceInMeters(beginLon, beginLat, endLon, endLat)/neighbors.size()*(minPoints + 1));
		}
	}
	
	List<Node> getNodes() {
		return nodes;
	}
	
	/**
	 * Clusters the nodes using the DBSCAN algorithm. 
	 */
	int clusterize() {
		int c = 0;
		
		if (this.nodes.isEmpty()) {
			c = Integer.MAX_VALUE;
			return c;
		}
		// Rescans from the start after each node it visits, and ends only when all nodes are
		// visited.
		for (;;) {
			boolean done = true;
			
			for (Node node : this.nodes) {
				if (!node.visited) {
					done = false;
					node.visited = true;
					List<Node> neighbors = this.neighborsOf(node);
					if (neighbors.size() < minPoints) {
						if (node.clusterId <= 0) {
							node.setClusterId(-1); // noise = -1
						}
					}
					else { 
						if (node.clusterId <= 0) {
							c++;
							expandCluster(node, neighbors, c);
						}
						else {
							expandCluster(node, neighbors, node.clusterId);
						}
					}
					break;
				}
			}
			if (done) {
				break;
			}
		}
		
		return c;
	}
	/**
	 * Represents an observation point of DBSCAN.
	 */
	class Node implements Comparable<Node> {
		double lon;
		double lat;
		int index;
		
		List<GeoFingerPrint> fingerPrints;
		
		boolean visited = false;
		int clusterId = 0;
		
		/**
		 * Represents an observation position.
		 * @param lon The longitude of the node.
		 * @param lat The latitude of the node.
		 * @param i A unique index for the node.
		 */
		Node(final double lon, final double lat, final int i) {
			this.lon = lon;
			this.lat = lat;
			index = i;
		}
		
		void setClusterId(final int id) {
			clusterId = id;
		}
		
		@Override
		public int compareTo(Node other) {
			return index > other.index ? 1 : -1;
		}
	}
}
