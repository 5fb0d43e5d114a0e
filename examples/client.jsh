// The kernel's part of using the client library, as a jshell script. Start the stand-in agent
// first (see the README), then, from the repository root after `mvn -B package -DskipTests`:
//   stubs/netns-run jshell --class-path "$(echo target/classes target/lib/*.jar | tr ' ' :)" examples/client.jsh
import com.fenvetra.jlink.PrintingKernelLink;
import com.fenvetra.jlink.StdLink;
import com.fenvetra.remoteservices.LaunchedKernel;
import com.fenvetra.remoteservices.RemoteKernelInformation;
import com.fenvetra.remoteservices.client.RemoteServicesClient;
import com.fenvetra.remoteservices.client.RemoteServicesClientFactory;

// The host's part: the stand-in kernel link prints what the library asks the kernel to evaluate.
StdLink.setLink(new PrintingKernelLink());

String agent = "http://127.0.0.1:3737/LightweightGridManager/RemoteServices";
RemoteServicesClient client = RemoteServicesClientFactory.createClient(System.getProperty("java.io.tmpdir") + "/remoteservices-example/client.log");
System.out.println("Ping succeeded: " + client.ping(agent).isSuccess());

LaunchedKernel kernel = client.launchKernel(agent, "General", "4711@127.0.0.1");
System.out.println("Launched: " + kernel.isSuccess() + " " + kernel.getErrorName());
RemoteKernelInformation info = client.getKernelInfo(agent, kernel.getKernelId()).getKernelInfo();
System.out.println("Kernel " + info.getLinkname() + ", " + info.getState() + ", launched " + info.getLaunchDate() + ", " + info.getDecorations());
System.out.println(client.getServerProperties(agent).getServerProperties().getAsExpr());
System.out.println("Killed: " + client.killKernel(agent, kernel.getKernelId()).getKernelInfo().getState());
/exit
