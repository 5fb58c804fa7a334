package unnamed;

/** The recovery steps for a player that stopped working, from the mildest to the hardest. */
public final class Recovery {

    private Recovery() {
    }

    public enum Step {
        RELOAD,
        RESTART,
        REBOOT
    }
}
