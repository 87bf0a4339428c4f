/* Stand-in for the Bukkit API (no registry serves it): only what BurlanProTowny calls. */
package org.bukkit.boss;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.entity.Player;

/** Keeps what it is told, so the host can show it. */
public class BossBar {
    private String title;
    private double progress = 1.0;
    private final List<Player> players = new ArrayList<>();

    public BossBar(String title, BarColor color, BarStyle style) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void addPlayer(Player player) {
        if (players.contains(player)) {
            return;
        }
        players.add(player);
        player.getBossBars().add(this);
    }

    public void removePlayer(Player player) {
        players.remove(player);
        player.getBossBars().remove(this);
    }

    public void removeAll() {
        new ArrayList<>(players).forEach(this::removePlayer);
    }
}
