package unnamed;

/**
 * A store operation: perform runs it and returns its result.
 */
public abstract class StoreOperation
{
    public abstract Object perform();
}
