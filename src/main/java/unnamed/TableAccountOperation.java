/*
 * Abstract AccountOperation carrying a public raw Hashtable named params.
 */
package unnamed;

import java.util.Hashtable;

public abstract class TableAccountOperation extends AccountOperation
{
    public Hashtable params;
    
    protected TableAccountOperation() {
        super();
    }
}
