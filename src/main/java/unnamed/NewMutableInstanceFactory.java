/*
 * Function that asks the given LiteMessage for a new mutable instance; any other input fails the
 * cast.
 */
package unnamed;

public final class NewMutableInstanceFactory implements InstanceSchema {

    @Override
    public Object apply(Object obj) {
        return ((LiteMessage) obj).invoke(LiteMessage.Operation.NEW_MUTABLE_INSTANCE);
    }
}
