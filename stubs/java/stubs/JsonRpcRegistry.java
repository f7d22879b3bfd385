/*
 * Stand-in for the web interface's registry, the binder of com.elrono.webinterface/.JsonRpcRegistryService,
 * another app that isn't here. It keeps the server registered under each domain, hands back an
 * event server that keeps the events it receives, and forwards a web client's request to a domain.
 */
package stubs;

import com.elrono.webinterface.IJsonRpcClient;
import com.elrono.webinterface.IJsonRpcRegistry;
import com.elrono.webinterface.IJsonRpcServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JsonRpcRegistry extends IJsonRpcRegistry.Stub
{
    public final Map<String, IJsonRpcServer> servers = new HashMap<>();
    public final List<String> events = new ArrayList<>();

    private final IJsonRpcServer eventServer = new IJsonRpcServer.Stub()
    {
        @Override
        public void sendRequest(String jsonRequest, IJsonRpcClient clientSvc)
        {
            events.add(jsonRequest);
        }
    };

    @Override
    public IJsonRpcServer registerService(String domain, IJsonRpcServer domainSvc)
    {
        servers.put(domain, domainSvc);
        return eventServer;
    }

    @Override
    public void unregisterService(String domain, IJsonRpcServer domainSvc)
    {
        servers.remove(domain);
    }

    /** Sends a web client's request to the domain's server and returns the response it gets. */
    public String forward(String domain, String jsonRequest) throws android.os.RemoteException
    {
        final String[] response = new String[1];
        servers.get(domain).sendRequest(jsonRequest, new IJsonRpcClient.Stub()
        {
            @Override
            public void sendResponse(String jsonResponse)
            {
                response[0] = jsonResponse;
            }
        });
        return response[0];
    }
}
