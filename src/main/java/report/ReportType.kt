package report

/** The three levels of queues the monitor checks: core, data and log. */
enum class ReportType { CORE, DATA, LOG }
