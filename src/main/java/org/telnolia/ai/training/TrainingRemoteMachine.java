package org.telnolia.ai.training;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/** Identificación técnica de la máquina usada para seleccionar su perfil de entrenamiento. */
public final class TrainingRemoteMachine {

	public final String hostname;
	public final Set<String> addresses;

	public TrainingRemoteMachine(final String hostname, final Set<String> addresses) {
		// The hostname is normalised to trimmed lower case so it can be compared with
		// lower(MachineHostname) in the settings query. Null becomes an empty string.
		this.hostname = hostname == null ? "" : hostname.trim().toLowerCase(Locale.ROOT);
		// The addresses are copied into a LinkedHashSet, which keeps the caller's order and drops
		// duplicates. A null set throws here.
		this.addresses = Collections.unmodifiableSet(new LinkedHashSet<>(addresses));
	}

	/** Lee el nombre y las direcciones activas de la máquina actual. */
	public static TrainingRemoteMachine current() throws Exception {
		String hostname = "";
		try {
			// If the host name cannot be resolved, the empty hostname is kept and matching uses
			// only the addresses.
			hostname = InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException ignored) {
		}

		final Set<String> addresses = new LinkedHashSet<>();
		final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
		// A null result means no interfaces were found, so the identity carries only the hostname.
		if (interfaces == null) {
			return new TrainingRemoteMachine(hostname, addresses);
		}
		for (final NetworkInterface network : Collections.list(interfaces)) {
			// Interfaces that are down are skipped, so their addresses never match a profile.
			if (!network.isUp()) {
				continue;
			}
			for (final InetAddress address : Collections.list(network.getInetAddresses())) {
				final String value = address.getHostAddress();
				// Quita el sufijo de zona (%) de las direcciones IPv6.
				final int scope = value.indexOf('%');
				// For example, "fe80::1%eth0" becomes "fe80::1", which can then be cast to inet.
				addresses.add(scope < 0 ? value : value.substring(0, scope));
			}
		}
		return new TrainingRemoteMachine(hostname, addresses);
	}
}
