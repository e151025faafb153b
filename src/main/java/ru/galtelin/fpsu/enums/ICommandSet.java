package ru.galtelin.fpsu.enums;

/**
 * Common interface for all commands
 */
public interface ICommandSet {
    /**
     * Command code. Codes overlap between sets, so the set itself matters too.
     */
    short getValue();
}
