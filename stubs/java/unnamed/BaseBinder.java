// Stand-in for the Play Install Referrer library's AIDL stub base.
package unnamed;

/** AIDL stub base under the name the Install Referrer stub uses. */
public abstract class BaseBinder extends BinderStub {
  protected BaseBinder(String descriptor) {
    super(descriptor);
  }
}
