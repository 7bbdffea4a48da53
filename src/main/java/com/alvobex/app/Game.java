/*
 * Holds the game's state number, starting at 0, and the one Team kept for the game's lifetime.
 */
package com.alvobex.app;

/**
 * The game's state and its team.
 */
public class Game {
    private int gameState = 0;
    private final Team team = new Team();

    public int getGameState() {
        return gameState;
    }

    public void setGameState(int state) {
        gameState = state;
    }

    public Team getTeam() {
        return team;
    }
}
