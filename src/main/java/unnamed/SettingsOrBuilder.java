package unnamed;

public interface SettingsOrBuilder extends ProtoMessageOrBuilder {
}
