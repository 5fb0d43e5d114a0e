// Local DNS-SD discovery from the kernel's side, as a jshell script. Start one or more stand-in
// agents first (see the README), then, from the repository root after `mvn -B package -DskipTests`:
//   stubs/netns-run jshell --class-path "$(echo target/classes target/lib/*.jar | tr ' ' :)" examples/discovery.jsh
import com.fenvetra.jlink.PrintingKernelLink;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;
import com.fenvetra.remoteservices.dnssd.DiscoveredService;

// The host's part: the stand-in kernel link prints what the library asks the kernel to evaluate.
StdLink.setLink(new PrintingKernelLink());

RemoteServicesClient client = RemoteServicesClientFactory.createClient(System.getProperty("java.io.tmpdir") + "/remoteservices-example/discovery.log");
// Agents that come and go from now on are reported to the kernel as ServiceChange["found"|"lost", ...].
client.setMathematicaDNSSDNotificationEnabled(true);
client.startServiceDiscovery();

// Waits up to 10 seconds for the list to settle.
for (DiscoveredService svc : client.getDiscoveredServices(10).getDiscoveredService()) {
    String agent = svc.getHostPortForm();
    System.out.println(svc.getServiceName() + " at " + svc.getUrl() + ": found again as " + agent + ": "
        + client.findDiscoveredService(agent).getServiceName() + ", services " + String.join(", ", client.getServices(agent).getServiceNames()));
}

// Each agent given as a network starting point reports the services it knows, every 5 seconds.
for (DiscoveredService svc : client.getDiscoveredServices().getDiscoveredService()) {
    client.setNetworkStartingPointMonitorUpdateInterval(5000);
    client.addNetworkStartingPoint(svc.getUrl());
}
Thread.sleep(12000);
client.clearNetworkStartingPoints();
/exit
