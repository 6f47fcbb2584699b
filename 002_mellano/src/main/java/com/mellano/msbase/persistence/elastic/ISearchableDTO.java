package com.mellano.msbase.persistence.elastic;

import com.mellano.msbase.repository.dto.IBaseDTO;
import com.mellano.msbase.repository.key.interfaces.IKey;

/**
 * Used by any DTO that might be searched via an Elastic Provider.
 * Inclusion of this interface on any DTO will enable searches to make better formed and targeted queries using the control fields, 
 * such as "return all navi objects of type Product", or "orders for Customer X".
 */
public interface ISearchableDTO extends IBaseDTO<IKey>, IControlFieldsDTO {
    
    /**
     * These String fields sit beside the IKey key from IBaseDTO, so a searchable DTO has both a
     * String id and a key.
     */
    public String getId();
    public String getIndex();
    public String getVersion();
    public String getType();
    public String getPathToRoot();  // PathToRoot is colon separated list of node 'type:id's from the element leading to the system root.
    public String getRootId();
    /**
     * Content is a single String, so a structured body must be serialized before it is passed to
     * setContent.
     */
    public String getContent();
    
    public void setId(String id);
    public void setIndex(String index);
    public void setVersion(String version);
    public void setType(String type);
    public void setPathToRoot(String pathToRoot);  // PathToRoot is colon separated list of node 'type:id's from the element leading to the system root.
    public void setRootId(String id);
    public void setContent(String content);
}
