package vn.zenderix.DBTools.RestApi;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import vn.zenderix.DBTools.Writers.ESIWriterDescriptor;

/**
 * The writer helper of one request: the writers of the first candidate name defined in the instance,
 * chosen by the request's Accept header when there are several; else the instance's default writer.
 */
class AcceptWriterHelper implements RESTWriterHelper {
    private final RESTInstance instance;
    private final String accept;

    AcceptWriterHelper(RESTInstance instance, String accept) {
        this.instance = instance;
        this.accept = accept;
    }

    @Override
    public ESIWriterDescriptor findWriterDescriptor(Set<String> varyHeader, String[] candidateNames) {
        for (String name : candidateNames) {
            // Null names are skipped.
            List<ESIWriterDescriptor> list = name == null ? List.of() : instance.getWriterDescriptors(name);
            // Vary: Accept is added only when the choice depends on the header, that is when there
            // are several writers.
            if (list.size() > 1)
                varyHeader.add("Accept");
            if (!list.isEmpty())
                return negotiate(list);
        }
        // When no candidate name is defined, the default is used and no Vary header is added.
        return instance.getDefaultDescriptor();
    }

    /** @return the writer of the first media range with the highest q that matches one, else the first writer */
    private ESIWriterDescriptor negotiate(List<ESIWriterDescriptor> list) {
        ESIWriterDescriptor best = list.get(0);
        if (list.size() == 1 || accept == null)
            return best;
        // Starting at 0 means q=0 ranges and unreadable q values never select a writer.
        double bestQ = 0;
        for (String range : accept.split(",")) {
            // "text/xml;level=1;q=0.5" gives the media type text/xml and q 0.5; other parameters
            // are ignored.
            String[] parts = range.split(";\\s*q=");
            String mt = parts[0].split(";")[0].trim().toLowerCase(Locale.ROOT);
            double q;
            try {
                q = parts.length > 1 ? Double.parseDouble(parts[1].split(";")[0].trim()) : 1;
            } catch (NumberFormatException e) {
                q = 0;
            }
            for (ESIWriterDescriptor d : list)
                if (q > bestQ && matches(mt, d.getContentType())) {
                    best = d;
                    bestQ = q;
                }
        }
        return best;
    }

    private static boolean matches(String range, String contentType) {
        String ct = contentType == null ? "" : contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        return range.equals("*/*") || range.equals(ct) || (range.endsWith("/*") && ct.startsWith(range.substring(0, range.length() - 1)));
    }
}
