package com.nortafen.sdk.support.bluetooth.protocol;

import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Provider;

/**
 * The ProtocolMachineRegistry manages BluetoothProtocolMachines and their storage in memory.
 */
public class ProtocolMachineRegistry {

    /**
     * Every access goes through the synchronized methods below, so the map is only touched while
     * holding this registry's lock.
     */
    private HashMap<String, BluetoothProtocolMachine> machines = new HashMap<>();
    protected Provider<BluetoothProtocolMachine> machineProvider;

    /**
     * Constructs a ProtocolMachineRegistry
     * @param machineProvider        A provider for constructing new protocol machines
     */
    @Inject
    public ProtocolMachineRegistry(Provider<BluetoothProtocolMachine> machineProvider) {
        this.machineProvider = machineProvider;
    }

    /**
     * Get the machine associated with the provided lock ID. If no machine is stored for the lock
     * ID, a new machine is provided without being stored.
     * @param lockId         The ID of the lock to get a machine for
     * @return               The machine associated with the provided lock ID, or a new machine
     */
    public synchronized BluetoothProtocolMachine getMachine(String lockId) {
        BluetoothProtocolMachine machine = machines.get(lockId);
        // An unknown lock ID gets a fresh machine that is not stored, so repeated calls return
        // different machines until putMachine stores one. Callers must store it to keep state
        // between calls.
        return (machine == null) ? machineProvider.get() : machine;
    }

    /**
     * Put a protocol machine to associate with the provided lock id.
     * @param lockId         The ID of the lock to associate a machine with
     * @param machine        The protocol machine to associate with the provided lock id
     */
    public synchronized void putMachine(String lockId, BluetoothProtocolMachine machine) {
        machines.put(lockId, machine);
    }

    /**
     * Remove the protocol machine that was associated with the provided lock.
     * @param lockId        The ID of the lock to remove the machine for
     */
    public synchronized void removeMachine(String lockId) {
        // Removing an ID that has no machine does nothing.
        machines.remove(lockId);
    }
}
