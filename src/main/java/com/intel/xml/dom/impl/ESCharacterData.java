/*
 * Holds the string content of character data nodes and loads it lazily. The readers and editors
 * call syncData, which copies a newer node found through the document or, on first use, cuts the
 * string from the document's text table for this id. Each edit checks read-only, syncs, rebuilds
 * the string through a StringBuffer and then calls setModified. setData instead replaces the
 * content outright and marks it synced.
 */
package com.intel.xml.dom.impl;

import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Node;

public class ESCharacterData extends ESNode implements CharacterData {

	/** The character data content of a text or comment node. */
    protected String characterData;

    protected ESCharacterData(ESDocument ownerDocument, int id, int marker){
        super(ownerDocument, id, marker);
    }

    @Override
	public boolean hasChildNodes() {
		return false;
	}

	public void appendData(String data) throws DOMException {
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not modify the read only text.");
        }
        
		if(needSyncData()){
			syncData();
		}
		
        // A null argument is appended as the text null by Java string concatenation.
        this.characterData = this.characterData + data;
        
        this.setModified();
	}

	public void deleteData(int offset, int count) throws DOMException {
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not modify the read only text.");
        }
        
		if(needSyncData()){
			syncData();
		}
		
        int len = this.characterData.length();
        // The offset must fall inside the data, and a count running past the end is clamped, e.g.
        // on hello, offset 3 with count 10 gives count 2 and leaves hel.
        if(offset >= 0 && count >= 0 && offset < len){
            if(offset + count > len){
                count = len - offset;
            }
            this.characterData = (new StringBuffer(this.characterData)).delete(offset, offset+count).toString();
        }
        else{
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalide index size.");
        }
        
        this.setModified();
	}

	public String getData() throws DOMException {
		if(needSyncData())
			syncData();
	    	
		return this.characterData;
	}

	public int getLength() {
		if(needSyncData())
			syncData();
		
		return this.characterData.length();
	}

	public void insertData(int offset, String data) throws DOMException {
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not modify the read only text.");
        }
        
		if(needSyncData()){
			syncData();
		}
		
        // An offset equal to the length appends, e.g. inserting d at 3 into abc gives abcd.
        if(offset >= 0 && offset <= this.characterData.length()){
    	    this.characterData = (new StringBuffer(this.characterData)).insert(offset, data).toString();
        }
        else{
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalide index size.");
        }
        
        this.setModified();
	}

	public void replaceData(int offset, int count, String data) throws DOMException {
		if(isReadOnly()){
			throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Can not modify the read only text.");
        }
		
		// A negative offset or count is refused before the null check and before syncing.
		if(offset < 0 || count < 0)
			throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalide index size.");
		
	    if(data == null){
	    	throw new IllegalArgumentException("The specified string is null.");
	    }
        
		if(needSyncData()){
			syncData();
		}
		
        // the end index is clamped to the data length
        int end = (count > this.characterData.length() - offset) ? this.characterData.length() : offset + count;
        this.characterData = (new StringBuffer(this.characterData)).replace(offset, end, data).toString();
        this.setModified();
	}

	public void setData(String data) throws DOMException {
	    // new String(data) throws NullPointerException for null. Setting SYNC_DATA stops a later
	    // table read from replacing the new content.
	    this.characterData = new String(data);
	    flag |= SYNC_DATA;
        
        this.setModified();
	}

	public void setNodeValue(String data) throws DOMException {
        this.setData(data);
	}

	public String substringData(int offset, int count) throws DOMException {
		if(needSyncData())
			syncData();
		
        //first, check range
        int len = this.characterData.length();
        // Unlike deleteData, an offset equal to the length is allowed and returns an empty string;
        // on hello, offset 3 with count 10 clamps to 2 and returns lo.
        if(offset >= 0 && count >= 0 && offset <= len){
            if(offset + count > len){
                count = len - offset;
            }

            return this.characterData.substring(offset, offset+count);
        }
        else{
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalide index size.");
        }
	}

	public String getNodeValue() {
		if(needSyncData())
			syncData();

		return this.characterData;
	}

    public Node cloneNode(boolean deep){
    	ESCharacterData newnode = (ESCharacterData)super.cloneNode(deep);
    	if(this.needSyncData())
    		this.syncData();
    	
    	newnode.characterData = this.characterData;
    	// Marking the clone synced keeps its copied content from being replaced by a table read
    	// under its id.
    	newnode.flag |= SYNC_DATA;
    	
        return newnode;
    }

    public String getTextContent(){
        return getNodeValue();
    }
    
    
	protected void syncData(){
		if(hasNewerNode()){
			syncFromNode();
		}
		else if((flag & SYNC_DATA) == 0){
			// The text table is read with this id's firstattr entry as the start offset and its
			// firstchild entry as the length, the same layout attribute values use.
			this.characterData = new String(ownerDocument.staticnode2text, ownerDocument.staticnode2firstattr[id], ownerDocument.staticnode2firstchild[id]);
			flag |= SYNC_DATA;
		}
	}

	protected void syncFromNode(){
		// getData on the newer copy syncs that copy first, so the copied content is complete.
		this.characterData = ((ESCharacterData)syncNode).getData();
		flag |= SYNC_DATA;
		super.syncFromNode();
	}
}
