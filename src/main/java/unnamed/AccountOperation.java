/*
 * Abstract operation run through execute, which returns any result or throws AccountException.
 */
package unnamed;

import com.aa.foundation.lib.AccountException;

public abstract class AccountOperation
{
    protected AccountOperation() {
        super();
    }
    
    public abstract Object execute() throws AccountException;
}
