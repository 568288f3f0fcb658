/*
 * Builds the program's database layers from typed settings and logs one line per data source once
 * they are all up. `setting` reads one HOCON section into a case class, and `settings` joins
 * eleven such reads into one layer. `run` hands that layer, with every data-source layer, to
 * `provide`, which wires them by type. Tests reuse `Main.settings` and `Main.run` under their own
 * `ZIO.withConfigProvider`, so they can point Main at a throwaway database.
 */
package io.alrelin

import io.alrelin.config.*
import io.alrelin.database.datasource.{EtlDataSource, MigratedSharedDataSource, SharedDataSource}
import io.alrelin.database.schemas.*
import zio.*
import zio.config.magnolia.{DeriveConfig, deriveConfig}
import zio.config.typesafe.TypesafeConfigProvider

/**
 * Starts every data source from the settings (application.conf, which -D system properties
 * override), logs each once it is ready, and ends with their pools closed. A migration failure
 * is a defect, so it ends the start non-zero.
 */
object Main extends ZIOAppDefault {

  /**
   * Replaces ZIO's default config provider before `run` starts, so every `ZIO.config` in
   * `settings` reads HOCON resources. It only takes effect when Main starts as an app, which is
   * why MainSpec calls `run` inside `withConfigProvider` instead.
   */
  override val bootstrap: ZLayer[ZIOAppArgs, Any, Any] =
    Runtime.setConfigProvider(TypesafeConfigProvider.fromResourcePath())

  /**
   * Derives a descriptor for A and nests it under `path`, so SharedDBConfig at "shared" reads keys
   * such as `shared.dbConfig.database`. A missing or mistyped key fails the layer with
   * Config.Error.
   */
  private def setting[A: DeriveConfig: Tag](path: String): Layer[Config.Error, A] =
    ZLayer(ZIO.config(deriveConfig[A].nested(path)))

  /** Every setting the layers read, from the config provider in force; without an etl block, ETL is None. */
  val settings =
    // Joined with `++`, each read adds its type to the layer's output; the etl read yields
    // Option[EtlDBConfig].
    setting[SharedDBConfig]("shared") ++
      setting[SelfInitDBConfig]("self-init") ++
      setting[AdminDBConfig]("admin") ++
      setting[AuditLogDBConfig]("audit-log") ++
      setting[ConsoleDBConfig]("console") ++
      setting[DatamaskingDBConfig]("datamasking") ++
      setting[GovernanceMetadataDbConfig]("governance-metadata") ++
      setting[MonitoringDbConfig]("monitoring") ++
      setting[PermissionsDBConfig]("permissions") ++
      setting[TaasDbConfig]("taas") ++
      ZLayer(ZIO.config(deriveConfig[EtlDBConfig].nested("etl").optional))

  private def ready(name: String, schema: String): UIO[Unit] = ZIO.logInfo(s"$name data source ready: schema $schema")

  /**
   * `provide` builds the whole environment before the first step runs, so these logs appear only
   * after every pool is open and every migration has run. The steps' order sets only the order of
   * the log lines.
   */
  override def run: ZIO[Any, Config.Error, Unit] =
    (for {
      _ <- ZIO.serviceWithZIO[MigratedSharedDataSource](ds =>
             ZIO.logInfo(s"shared data source ready: database ${ds.dbConfig.dbConfig.database}, migrated")
           )
      _ <- ZIO.serviceWithZIO[SelfInitDataSource](ds => ready("self-init", ds.selfInitDbConfig.schema))
      _ <- ZIO.serviceWithZIO[AdminDataSource](ds => ready("admin", ds.adminDBConfig.schema))
      _ <- ZIO.serviceWithZIO[AuditLogDataSource](ds => ready("audit log", ds.auditLogDBConfig.schema))
      _ <- ZIO.serviceWithZIO[ConsoleDataSource](ds => ready("console", ds.consoleDBConfig.schema))
      _ <- ZIO.serviceWithZIO[DatamaskingDataSource](ds => ready("datamasking", ds.datamaskingDBConfig.schema))
      _ <- ZIO.serviceWithZIO[GovernanceMetadataDataSource](ds =>
             ready("governance metadata", ds.governanceMetadataDbConfig.schema)
           )
      _ <- ZIO.serviceWithZIO[MonitoringDataSource](ds => ready("monitoring", ds.config.schema))
      _ <- ZIO.serviceWithZIO[PermissionsDataSource](ds => ready("permissions", ds.permissionsDBConfig.schema))
      _ <- ZIO.serviceWithZIO[TaasDataSource](ds => ready("taas", ds.config.schema))
      // Both cases of EtlDataSource are matched, so this step succeeds whether or not the settings
      // carry an etl block.
      _ <- ZIO.serviceWithZIO[EtlDataSource] {
             case present: EtlDataSource.Present => ZIO.logInfo(s"ETL data source ready: Present, schema ${present.dbConfig.schema}")
             case EtlDataSource.Absent          => ZIO.logInfo("ETL data source ready: Absent")
           }
    } yield ()).provide(
      settings,
      SharedDataSource.layer,
      MigratedSharedDataSource.layer,
      SelfInitDataSource.layer,
      AdminDataSource.layer,
      AuditLogDataSource.layer,
      ConsoleDataSource.layer,
      DatamaskingDataSource.layer,
      GovernanceMetadataDataSource.layer,
      MonitoringDataSource.layer,
      PermissionsDataSource.layer,
      TaasDataSource.layer,
      EtlDataSource.layer
    )
}
