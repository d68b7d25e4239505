// Stand-in for the platform's HR layer: the export header tree, before its cells are written.
package kd.hr.expt.common.plugin;

import java.util.List;

import kd.hr.hies.business.export.ExportHeaderWriterFormat;

public class BeforeCreateHeaderColumnEventArgs {
    private final String extParams;
    private final List<ExportHeaderWriterFormat> headerWriterFormats;

    public BeforeCreateHeaderColumnEventArgs(String extParams, List<ExportHeaderWriterFormat> headerWriterFormats) {
        this.extParams = extParams;
        this.headerWriterFormats = headerWriterFormats;
    }

    public String getExtParams() {
        return extParams;
    }

    public List<ExportHeaderWriterFormat> getHeaderWriterFormats() {
        return headerWriterFormats;
    }
}
