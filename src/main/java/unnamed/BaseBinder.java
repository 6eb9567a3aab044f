package unnamed;

/** AIDL stub base under the name the Install Referrer stub uses. */
public abstract class BaseBinder extends BinderStub {
  protected BaseBinder(String descriptor) {
    super(descriptor);
  }
}
