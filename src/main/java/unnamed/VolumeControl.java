package unnamed;

/** The volume that the background audio plays at. */
public final class VolumeControl {
    private volatile float volume = 1.0F;

    public float getVolume() {
        return volume;
    }
}
