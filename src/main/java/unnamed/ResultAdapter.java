package unnamed;

/**
 * Binds Result to Result with no added members.
 */
public final class ResultAdapter extends TypedBinding<Result, Result> {

}
