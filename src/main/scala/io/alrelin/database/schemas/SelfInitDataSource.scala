package io.alrelin.database.schemas
import io.alrelin.config.SelfInitDBConfig
import io.alrelin.database.datasource.SharedDataSource
import io.alrelin.database.migration.SelfInitFlyway
import zio.{URLayer, ZEnvironment, ZIO, ZLayer}

import javax.sql.DataSource

final case class SelfInitDataSource(
    datasource: DataSource,
    selfInitDbConfig: SelfInitDBConfig
) {
  /**
   * Wraps the datasource in a ZEnvironment so effects that require a DataSource can be provided
   * with it directly.
   */
  val env: ZEnvironment[DataSource] = ZEnvironment(datasource)
}

object SelfInitDataSource {
  val layer: URLayer[SharedDataSource & SelfInitDBConfig, SelfInitDataSource] =
    ZLayer.fromZIO(for {
      selfInitDbConfig <- ZIO.service[SelfInitDBConfig]
      sharedDataSource <- ZIO.service[SharedDataSource]
      // Migrations finish before the value is yielded, and any migration failure becomes a defect
      // via orDie, so the layer never builds over an unmigrated schema; the result reuses the
      // shared datasource.
      _                <- SelfInitFlyway.migrateSelfInit(sharedDataSource, selfInitDbConfig).orDie
    } yield SelfInitDataSource(sharedDataSource.datasource, selfInitDbConfig))
}
