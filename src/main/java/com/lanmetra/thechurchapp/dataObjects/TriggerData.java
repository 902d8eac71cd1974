package com.lanmetra.thechurchapp.dataObjects;

/**
 * One trigger of a pushed handler (ActionHandler.triggers). The handler is kept by
 * TriggerActionManager while it has triggers.
 */
public class TriggerData {
}
