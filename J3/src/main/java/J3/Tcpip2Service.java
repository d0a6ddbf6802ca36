/*
 * Forces transport mode "2" into the configuration before the inherited KRService initialisation
 * runs.
 */
package J3;

import agent.messaging.Jif;
import agent.messaging.JifX;

/** KRService running in transport mode 2. */

 class Tcpip2Service
extends KRService {

     public boolean
    init (

        String
            _config)
    {
        String
            new_config = null;

        try {
            Jif
                jif = new Jif(_config);

            jif.make_list();
            jif.add(new Jif("(transport_mode \"2\")"));
            jif.make_tuple();
            new_config = jif.toString();

        } catch (JifX e) {
            // A configuration string that Jif cannot parse makes init fail without ever calling
            // the superclass.
            return false;
        }

        return super.init(new_config);
    }

}
