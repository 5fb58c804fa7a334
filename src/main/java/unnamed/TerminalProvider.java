package unnamed;

/** Gives the terminal descriptor currently in use. */
public interface TerminalProvider {
    Descriptor getTerminal();
}
