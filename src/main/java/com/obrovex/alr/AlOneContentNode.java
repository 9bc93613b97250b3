/*
 * Builds and navigates an expandable tree of contents entries from a flat AlContent list. Each
 * entry's iType acts as its nesting level, and nodeId is the entry's index in that list.
 * initAllNode links the nodes; pressNode, expandAll, collapseAll and expantToNodeId change the
 * expanded flags; setVisibleArray then flattens the tree into the ids of the rows currently
 * visible.
 */
package com.obrovex.alr;

import com.obrovex.formats.AlContent;

import java.util.ArrayList;

public class AlOneContentNode {
	AlOneContentNode parent;
	/**
	 * Stays null until the first child is added, so null marks a leaf for the icon and toggle
	 * logic.
	 */
	ArrayList<AlOneContentNode> children;
	int nodeId;
	boolean root;
	boolean expanded;
	int nodeType;
	
	public final static int IMAGE_NEITRAL = 1;
	public final static int IMAGE_EXPAND = 2;
	public final static int IMAGE_COLLAPS = 3;
	
	public AlOneContentNode() {
		super();

		parent = null;
		children = null;
		root = true;
		expanded = false;
	}
	
	/**
	 * Returns the collapse icon for an expanded parent, the expand icon for a collapsed one, and
	 * the neutral icon for a leaf.
	 */
	public int getImageType() {
		if (children != null) {
			return (expanded) ? IMAGE_COLLAPS : IMAGE_EXPAND;
		} else
			return IMAGE_NEITRAL;
	}


	/**
	 * Only nodes with children toggle; returning false tells the caller that a leaf was pressed.
	 */
	public boolean pressNode() {
		if (children == null) return false;
		
		expanded = expanded ^ true;
		
		return true;
	}

	
	public static AlOneContentNode addNode(int idnode, int type, AlOneContentNode parent) {
		AlOneContentNode v = new AlOneContentNode();
		
		v.nodeId = idnode;
		v.parent = parent;
		v.children = null;
		v.root = false;
		v.expanded = false;
		v.nodeType = type;
		
		// Children are appended in source order, and setVisibleArray lists them in that order.
		if (parent != null) {
			if (parent.children == null) parent.children = new ArrayList<AlOneContentNode>();
			parent.children.add(v);
		} else
			v.root = true;
		
		return v;
	}

	private static void setRecursiveExpand(AlOneContentNode parent) {
		if (parent.children == null) return ;
		for (int i = 0; i < parent.children.size(); i++) {
			AlOneContentNode v = parent.children.get(i);
			
			v.expanded = true;
			
			setRecursiveExpand(v);
		}
	}
	
	private static void setRecursiveCollapse(AlOneContentNode parent) {
		if (parent.children == null) return ;
		for (int i = 0; i < parent.children.size(); i++) {
			AlOneContentNode v = parent.children.get(i);
			
			v.expanded = false;
			
			setRecursiveCollapse(v);
		}
	}
		
	public static void expandAll(ArrayList<AlOneContentNode> rootnodes) {
		for (int i = 0; i < rootnodes.size(); i++) {
			AlOneContentNode v = rootnodes.get(i);
			v.expanded = true;
			setRecursiveExpand(v);
		}
	}
	
	public static void collapseAll(ArrayList<AlOneContentNode> rootnodes) {
		for (int i = 0; i < rootnodes.size(); i++) {
			AlOneContentNode v = rootnodes.get(i);
			v.expanded = false;
			setRecursiveCollapse(v);
		}
	}

	
	
	/**
	 * Walks up from the previous node to the nearest ancestor with a lower type; null means the
	 * entry starts a new root.
	 */
	private static AlOneContentNode getParentNode(AlOneContentNode parent, int nodecurrenttype) {
		while (parent != null) {
			if (nodecurrenttype > parent.nodeType) {
				return parent;
			}
			parent = parent.parent;
		}
		return null;
	}
	
	public static ArrayList<AlOneContentNode> initAllNode(ArrayList<AlContent> cntrs) {
		ArrayList<AlOneContentNode> result = new ArrayList<AlOneContentNode>();
		
		AlOneContentNode curNode = null;
		AlOneContentNode p = null;
		// cntrs must hold at least one entry, and the first one always becomes a root. Example:
		// types 1,2,3,2,1 make entry 0 a root, 1 a child of 0, 2 a child of 1, 3 a child of 0
		// (types 3 and 2 are not lower than 2), and 4 a new root.
		curNode = AlOneContentNode.addNode(0, cntrs.get(0).iType, null);
		result.add(curNode);
 		for (int i = 1; i < cntrs.size(); i++) {
 			p = getParentNode(curNode, cntrs.get(i).iType);
 			
			if (p == null) {
				curNode = AlOneContentNode.addNode(i, cntrs.get(i).iType, null);
				result.add(curNode);
			} else {
				curNode = AlOneContentNode.addNode(i, cntrs.get(i).iType, p);
			}
			
 		}
		
		return result;		
	}
	
	private static AlOneContentNode getRecursiveNodeById(AlOneContentNode parent, int idnode) {
		if (parent.children == null) return null;
	
		for (int i = 0; i < parent.children.size(); i++) {
			AlOneContentNode v = parent.children.get(i);
			
			if (idnode == v.nodeId) return v;
			
			AlOneContentNode vv = getRecursiveNodeById(v, idnode);
			if (vv != null) return vv;
		}
		
		return null;
	}
	
	/**
	 * Searches depth-first in pre-order across all roots and returns the first node with that id,
	 * or null.
	 */
	public static AlOneContentNode getNodeById (ArrayList<AlOneContentNode> rootnodes, int idnode) {
		for (int i = 0; i < rootnodes.size(); i++) {
			AlOneContentNode v = rootnodes.get(i);
			if (idnode == v.nodeId) return v;
			
			AlOneContentNode vv = getRecursiveNodeById(v, idnode);
			if (vv != null) return vv;
		}
		return null;
	}
	
	/**
	 * Expands every ancestor so the node becomes visible, leaving the node's own state unchanged;
	 * an unknown id changes nothing.
	 */
	public static void expantToNodeId(ArrayList<AlOneContentNode> rootnodes, int idnode) {
		AlOneContentNode vv = getNodeById (rootnodes, idnode);
		
		while (vv != null) {
			if (vv.parent != null) vv.parent.expanded = true;
			vv = vv.parent;					
		}
	}
	
	private static void setVisibleRecursive(AlOneContentNode parent, ArrayList<Integer> result) {
		// Roots are always listed, and a child is listed only under an expanded parent. Recursion
		// stops at collapsed nodes, so hidden subtrees are skipped.
		if (parent.parent == null || parent.parent.expanded) {
			result.add(parent.nodeId);
		}
		
		if (parent.children == null || !parent.expanded) return ;
		
		for (int i = 0; i < parent.children.size(); i++) {
			AlOneContentNode v = parent.children.get(i);
			setVisibleRecursive(v, result);
		}
		
		return ;
	}
	
	public static void setVisibleArray(ArrayList<AlOneContentNode> rootnodes, ArrayList<Integer> result) {
		// The caller's list is reused: it is emptied and refilled in display order.
		result.clear();
		for (int i = 0; i < rootnodes.size(); i++) {
			AlOneContentNode v = rootnodes.get(i);
			setVisibleRecursive(v, result);
		}
	}
}
