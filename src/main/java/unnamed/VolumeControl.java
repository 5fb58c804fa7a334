package unnamed;

/** The background audio's volume: full, or lowered (ducked) while a region plays sound. */
public final class VolumeControl {
    private volatile float volume = 1.0F;

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }
}
