// Stand-in for NeoForge's Event: the base of events posted on an event bus.
package net.neoforged.bus.api;

public abstract class Event {
}
