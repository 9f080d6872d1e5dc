/*
 * Supplies the dictionary runtime manager from the com.dc.sg dictionary interfaces.
 */
package com.dc.governance.metadata.interfaces.dict;

import com.dc.sg.interfaces.dict.IDictRuntimeManager;

public interface IDictFacotry {

    public IDictRuntimeManager getRuntimeManager();
    
}
