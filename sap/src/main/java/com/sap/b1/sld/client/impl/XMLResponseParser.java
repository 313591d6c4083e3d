/*
 * Reads Atom-style XML replies in which each entry element holds content, which in turn holds
 * m:properties, and pulls values out of the property children. getEntryList finds every entry, and
 * getPropertyNodesFromEntryNode goes from entry to content to that content's first child. The
 * public readers build on both: getSystemInfo maps d:Name to d:Value across all entries,
 * getRegisterId returns d:ID from a lone entry, and getPropertyNodesFromFirstEntryOfDocument gives
 * the first entry's properties.
 */
package com.sap.b1.sld.client.impl;

import com.sap.b1.sld.client.Context;
import com.sap.b1.sld.common.utils.Assert;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLResponseParser
{
	private static final Logger logger = LoggerFactory.getLogger( XMLResponseParser.class );

	// entry tag label
	private static final String LAB_ENTRY = "entry";
	// link tag lable
	private static final String LAB_LINK = "link";
	// m:inline label
	private static final String LAB_INLINE = "m:inline";
	// content label
	private static final String LAB_CONTENT = "content";
	// m:properties label
	private static final String LAB_PROPERTIES = "m:properties";

	private Context context;

	public XMLResponseParser( Context context )
	{
		this.context = context;
	}

	/**
	 * get all the entry nodes of the document
	 */
	public NodeList getEntryList( Document document )
	{
		return document.getElementsByTagName( LAB_ENTRY );
	}

	
	public Map<String, String> getSystemInfo( Document doc )
	{
		Map<String, String> result = new HashMap<String, String>();
		NodeList entryList = this.getEntryList( doc );
		for ( int i = 0; i < entryList.getLength(); i++ )
		{
			NodeList propertyNodes = this.getPropertyNodesFromEntryNode( entryList.item( i ) );

			String name = null;
			String value = null;
			for ( int j = 0; j < propertyNodes.getLength(); j++ )
			{
				Node singleNode = propertyNodes.item( j );

				// Names are compared with their prefixes, so only elements written exactly as
				// d:Name and d:Value match.
				if ( singleNode.getNodeName().equals( "d:Name" ) )
				{
					name = singleNode.getTextContent();
				}
				if ( singleNode.getNodeName().equals( "d:Value" ) )
				{
					value = singleNode.getTextContent();
				}
			}
			// An entry that lacks either property adds a null key or a null value, and a later
			// entry with the same name replaces an earlier one.
			result.put( name, value );
		}
		return result;
	}

	private Node getFirstChildNodeByName( NodeList nodeList, String targetNodeName )
	{
		Assert.notNull( nodeList );
		Assert.notNull( targetNodeName );

		for ( int i = 0; i < nodeList.getLength(); i++ )
		{
			Node node = nodeList.item( i );
			// Unlike the other lookups in this class, this match ignores case, so "ENTRY" would
			// match "entry".
			if ( node.getNodeName().equalsIgnoreCase(  targetNodeName ) )
			{
				return node;
			}
		}
		return null;
	}

	public String getRegisterId( Document doc )
	{
		Assert.notNull( doc );

		NodeList entryNodeList = this.getEntryList( doc );
		// Zero entries or several entries give null, as does a single entry without a d:ID child.
		if ( entryNodeList != null && entryNodeList.getLength() == 1 )
		{
			NodeList propertyNodeList = this.getPropertyNodesFromEntryNode( entryNodeList.item( 0 ) );

			for ( int i = 0; i < propertyNodeList.getLength(); i++ )
			{
				Node node = propertyNodeList.item( i );
				if ( node.getNodeName().equals( "d:ID" ) )
					return node.getTextContent();
			}
		}
		return null;
	}

	/**
	 * get properties nodes from first <entry><content> element
	 */
	public NodeList getPropertyNodesFromFirstEntryOfDocument( Document document )
	{
		Assert.notNull( document );

		NodeList entryNodeList = this.getEntryList( document );

		// The loop body returns on its first pass, so only the first entry is used; an empty list
		// falls through to null.
		for ( int i = 0; i < entryNodeList.getLength(); i++ )
		{
			Node entryNode = entryNodeList.item( i );

			// get everything under 'properties' label
			return getPropertyNodesFromEntryNode( entryNode );
		}

		return null;
	}

	/**
	 * get properties nodes from single <entry> element
	 */
	public NodeList getPropertyNodesFromEntryNode( Node entryNode )
	{
		if ( entryNode == null )
		{
			return null;
		}

		NodeList entryChildren = entryNode.getChildNodes();

		for ( int j = 0; j < entryChildren.getLength(); j++ )
		{
			// The first child node of content is taken as m:properties, so the document must have
			// nothing, not even a whitespace text node, ahead of it.
			if ( entryChildren.item( j ).getNodeName().equals( LAB_CONTENT ) )
			{
				// 0 is "<m:properties> ***** </ m:properties>"
				return entryChildren.item( j ).getChildNodes().item( 0 ).getChildNodes();
			}
		}
		// Null means the entry has no content child.
		return null;
	}

}
